package cl.velvetor.velvetor.partos;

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
 * Tab host of the calving module: PartoConCollar (mother known by her collar) and PartoSinCollar
 * (mother known by her DIIO). As in Areteo, the visible page registers its own sync and wand
 * handlers through setUserVisibleHint, and DiioManual results reach the fragment that asked.
 */
public class Parto extends AppCompatActivity {

    private static final String[] titulos = {"Con collar", "Sin collar"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_areteo);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(new PartoPagerAdapter(getSupportFragmentManager()));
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

    private static class PartoPagerAdapter extends FragmentPagerAdapter {

        PartoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new PartoConCollar() : new PartoSinCollar();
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
