/*
 * Stand-in for the account listener of the MaterialNavigationDrawer library, which no package
 * registry serves; written from this app's calls.
 */
package it.neokree.materialnavigationdrawer.elements.listeners;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;

/**
 * Hears clicks on the drawer's account.
 */
public interface MaterialAccountListener
{
    /** The account header was clicked. */
    void onAccountOpening(MaterialAccount account);

    /** Another account was chosen. */
    void onChangeAccount(MaterialAccount account);
}
