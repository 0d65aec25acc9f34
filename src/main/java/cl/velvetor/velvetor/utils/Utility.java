package cl.velvetor.velvetor.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class Utility {
    /** Every date stored in SQLite and the server's fecha_server_sync. */
    public static final SimpleDateFormat dfSQL = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /** Dates shown and typed on screen; also parses the d/M/yyyy the date pickers write. */
    public static final SimpleDateFormat dfDisplay = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
    public static final SimpleDateFormat dfDisplayTime = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);

    /** True for a non-negative number, whole or with a decimal part ("12", "450.5"); not empty. */
    public static boolean isNumeric(String s) {
        return s != null && s.matches("\\d{1,9}(\\.\\d+)?");
    }

    /** Short beep on every wand read. */
    public static void playBeep(Context ctx) {
        playTone(ToneGenerator.TONE_PROP_BEEP, 150);
    }

    /** Longer double beep: the animal read belongs to the current search. */
    public static void playFoundBeep(Context ctx) {
        playTone(ToneGenerator.TONE_PROP_BEEP2, 600);
    }

    private static void playTone(int tone, int durationMs) {
        final ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        toneGenerator.startTone(tone, durationMs);
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toneGenerator.release();
            }
        }, durationMs + 50);
    }

    /** Sizes a ListView inside a ScrollView to the sum of its rows. */
    public static void setCustomListViewHeightBasedOnChildren(ListView lv) {
        ListAdapter adapter = lv.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(lv.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View row = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            row = adapter.getView(i, row, lv);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            totalHeight += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = lv.getLayoutParams();
        params.height = totalHeight + lv.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        lv.setLayoutParams(params);
        lv.requestLayout();
    }
}
