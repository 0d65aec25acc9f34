package cl.velvetor.velvetor.areteos;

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
 * Tab host of the tagging module: Alta, Aparicion and CambioDiio. The pager adapter tells each
 * page through setUserVisibleHint whether it is the visible one, and the visible page registers
 * its own sync and wand handlers, so this activity registers none. Results of DiioManual reach the
 * fragment that started it through FragmentActivity.onActivityResult, which is not overridden.
 */
public class Areteo extends AppCompatActivity {

    private static final String[] titulos = {"Alta", "Aparición", "Cambio DIIO"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_areteo);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            // Keeps all three pages alive, so a tab switch does not rebuild a half-filled form.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(new AreteoPagerAdapter(getSupportFragmentManager()));
            ((TabLayout) findViewById(R.id.tabLayout)).setupWithViewPager(viewPager);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private static class AreteoPagerAdapter extends FragmentPagerAdapter {

        AreteoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new Alta();
                case 1:
                    return new Aparicion();
                default:
                    return new CambioDiio();
            }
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
