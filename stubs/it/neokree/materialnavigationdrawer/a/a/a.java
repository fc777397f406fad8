/*
 * Stand-in for the account listener of the MaterialNavigationDrawer library, which no package
 * registry serves; written from this app's calls.
 */
package it.neokree.materialnavigationdrawer.a.a;

import it.neokree.materialnavigationdrawer.a.b;

/**
 * Hears clicks on the drawer's account.
 */
public interface a
{
    /** The account header was clicked. */
    void a(b account);

    /** Another account was chosen. */
    void b(b account);
}
