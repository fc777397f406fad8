/*
 * Hosts a PeopleFragment whose arguments are copied from the launching intent's "favorite" and
 * "alias" extras; favorite defaults to false and a missing alias stays null. The fragment
 * transaction is posted to a Handler, so it runs after onCreate returns and fills the content
 * area.
 */
package android.nearby;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

public class SearchResultActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);//显示向上箭头
        final Fragment fragment = new PeopleFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("favorite", getIntent().getBooleanExtra("favorite", false));
        bundle.putString("alias", getIntent().getStringExtra("alias"));
        fragment.setArguments(bundle);
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                getFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .commit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

}
