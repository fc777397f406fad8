/*
 * Stand-in for the MaterialNavigationDrawer library, which no package registry serves; written
 * from this app's calls: an AppCompatActivity with a drawer that holds the account header and the
 * sections.
 */
package it.neokree.materialnavigationdrawer;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import it.neokree.materialnavigationdrawer.elements.MaterialAccount;
import it.neokree.materialnavigationdrawer.elements.MaterialSection;
import it.neokree.materialnavigationdrawer.elements.listeners.MaterialAccountListener;

public abstract class MaterialNavigationDrawer extends AppCompatActivity
{
    /** Back from another fragment section returns to the first one before leaving. */
    public static final int BACKPATTERN_BACK_TO_FIRST = 1;

    private DrawerLayout drawerLayout;
    private LinearLayout drawer;
    private ScrollView drawerScroll;
    private FrameLayout content;
    private LinearLayout header;
    private MaterialAccount account;
    private MaterialAccountListener accountListener;
    private final List<MaterialSection> sections = new ArrayList<MaterialSection>();
    private MaterialSection currentSection;
    private int backPattern;

    private int dp(int value)
    {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    /** Called from onCreate, once the drawer exists, to add the account and the sections. */
    public abstract void init(Bundle savedInstanceState);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        drawerLayout = new DrawerLayout(this);
        content = new FrameLayout(this);
        content.setId(View.generateViewId());
        drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        drawer = new LinearLayout(this);
        drawer.setOrientation(LinearLayout.VERTICAL);
        drawer.setBackgroundColor(Color.WHITE);
        drawer.setClickable(true);
        DrawerLayout.LayoutParams drawerParams = new DrawerLayout.LayoutParams(dp(280),
                ViewGroup.LayoutParams.MATCH_PARENT);
        drawerParams.gravity = GravityCompat.START;
        drawerScroll = new ScrollView(this);
        drawerScroll.setFillViewport(true);
        drawerScroll.addView(drawer);
        drawerLayout.addView(drawerScroll, drawerParams);
        setContentView(drawerLayout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        init(savedInstanceState);

        for (MaterialSection section : sections) {
            if (section.getFragment() != null) {
                show(section);
                break;
            }
        }
    }

    public void setBackPattern(int backPattern)
    {
        this.backPattern = backPattern;
    }

    /** Sets the account that the header shows. */
    public void addAccount(MaterialAccount account)
    {
        // Holds only one account, so a second call replaces the first, while the library keeps a
        // list of accounts that the user can switch between.
        this.account = account;
        notifyAccountDataChanged();
    }

    /** Redraws the account header. */
    public void notifyAccountDataChanged()
    {
        if (header == null) {
            header = new LinearLayout(this);
            header.setOrientation(LinearLayout.VERTICAL);
            header.setPadding(dp(16), dp(16), dp(16), dp(8));
            header.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (accountListener != null) {
                        accountListener.onAccountOpening(account);
                    }
                    drawerLayout.closeDrawer(drawerScroll);
                }
            });
            header.addView(new ImageView(this), new LinearLayout.LayoutParams(dp(64), dp(64)));
            for (int i = 0; i < 2; i++) {
                TextView text = new TextView(this);
                text.setTextColor(Color.WHITE);
                header.addView(text);
            }
            drawer.addView(header, 0);
        }
        header.setBackground(account.getBackground());
        ((ImageView) header.getChildAt(0)).setImageDrawable(account.getPhoto());
        ((TextView) header.getChildAt(1)).setText(account.getTitle());
        ((TextView) header.getChildAt(2)).setText(account.getSubTitle());
    }

    public void setAccountListener(MaterialAccountListener listener)
    {
        accountListener = listener;
    }

    public MaterialSection newSection(String title, int icon, Fragment fragment)
    {
        return new MaterialSection(title, icon, fragment, null);
    }

    public MaterialSection newSection(String title, int icon, Intent intent)
    {
        return new MaterialSection(title, icon, null, intent);
    }

    public MaterialSection newSection(String title, Intent intent)
    {
        return new MaterialSection(title, 0, null, intent);
    }

    /** Adds a section to the drawer. */
    public void addSection(final MaterialSection section)
    {
        sections.add(section);
        TextView row = new TextView(this);
        row.setText(section.getTitle());
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(Color.BLACK);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(16), 0, dp(16), 0);
        row.setCompoundDrawablePadding(dp(32));
        row.setCompoundDrawablesWithIntrinsicBounds(section.getIcon(), 0, 0, 0);
        row.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                drawerLayout.closeDrawer(drawerScroll);
                if (section.getFragment() != null) {
                    show(section);
                } else {
                    startActivity(section.getIntent());
                }
            }
        });
        drawer.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
    }

    /** Adds a divider line. */
    public void addDivisor()
    {
        View divider = new View(this);
        divider.setBackgroundColor(Color.LTGRAY);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1));
        params.setMargins(0, dp(8), 0, dp(8));
        drawer.addView(divider, params);
    }

    private void show(MaterialSection section)
    {
        currentSection = section;
        getFragmentManager().beginTransaction().replace(content.getId(), section.getFragment()).commit();
        setTitle(section.getTitle());
        if (getSupportActionBar() != null && section.getColor() != 0) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(section.getColor()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home) {
            if (drawerLayout.isDrawerOpen(drawerScroll)) {
                drawerLayout.closeDrawer(drawerScroll);
            } else {
                drawerLayout.openDrawer(drawerScroll);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        if (drawerLayout.isDrawerOpen(drawerScroll)) {
            drawerLayout.closeDrawer(drawerScroll);
            return;
        }
        MaterialSection first = null;
        for (MaterialSection section : sections) {
            if (section.getFragment() != null) {
                first = section;
                break;
            }
        }
        // Any pattern other than BACKPATTERN_BACK_TO_FIRST just leaves the screen here, including
        // the default 0. The library also offers a custom pattern that asks the activity which
        // section to go back to.
        if (backPattern == BACKPATTERN_BACK_TO_FIRST && first != null && currentSection != first) {
            show(first);
        } else {
            super.onBackPressed();
        }
    }
}
