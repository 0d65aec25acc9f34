package cl.velvetor.velvetor.areteos;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import cl.velvetor.velvetor.R;
import cl.velvetor.velvetor.bastones.BastonManager;
import cl.velvetor.velvetor.login.Login;
import cl.velvetor.velvetor.service.SyncManager;

/**
 * Tab host of the alta history: AltaHistorial (live calves) and AltaMuertoHistorial (dead
 * calves). Each page adds its own options menu, and the pager shows only the current page's. These
 * pages register no handlers, so this activity does, as every list screen does.
 */
public class AltaHistorialTabs extends AppCompatActivity {

    private static final String[] titulos = {"Vivos", "Muertos"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Login.isInMemory(this)) {
            setContentView(R.layout.activity_areteo);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
            viewPager.setAdapter(new AltaHistorialPagerAdapter(getSupportFragmentManager()));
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

    private static class AltaHistorialPagerAdapter extends FragmentPagerAdapter {

        AltaHistorialPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return position == 0 ? new AltaHistorial() : new AltaMuertoHistorial();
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

    private Handler syncHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sync error
                case 102:
                    SyncManager.getInstance().activitySyncError(AltaHistorialTabs.this, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Reader events: 0 connected, 1 tag read (only printed here), 2 interrupted, 3 failed.
     */
    private Handler bastonHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    BastonManager.getInstance().activityConnectionSuccessful(AltaHistorialTabs.this);
                    break;
                case 1:
                    BastonManager.getInstance().activityMessageRead(AltaHistorialTabs.this);
                    System.out.println((String) msg.obj);
                    break;
                case 2:
                    BastonManager.getInstance().activityConnectionInterrupted(AltaHistorialTabs.this);
                    break;
                case 3:
                    BastonManager.getInstance().activityConnectionFailed(AltaHistorialTabs.this);
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        SyncManager.getInstance().setHandler(syncHandler);
        BastonManager.getInstance().setHandler(bastonHandler);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SyncManager.getInstance().setHandler(null);
        BastonManager.getInstance().setHandler(null);
    }
}
