package cl.velvetor.velvetor.utils;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.login.Login;

/**
 * Base of the tab hosts (Areteo, Parto, AltaHistorialTabs): one pager page per title under the
 * tabs. All pages stay alive, so a tab switch does not rebuild a half-filled form. Each page adds
 * its own options menu, and the pager shows only the current page's.
 */
public abstract class TabsActivity extends AppCompatActivity {

    private final String[] titulos;

    protected TabsActivity(String... titulos) {
        this.titulos = titulos;
    }

    /** The page shown under titulos[position]. */
    protected abstract Fragment getPage(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_areteo);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setOffscreenPageLimit(titulos.length - 1);
            viewPager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));
            ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        // Returning false lets the current page handle its own menu items.
        return super.onOptionsItemSelected(item);
    }

    private class TabsPagerAdapter extends FragmentPagerAdapter {

        TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return getPage(position);
        }

        @Override
        public int getCount() {
            return titulos.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titulos[position];
        }
    }
}
