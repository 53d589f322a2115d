package com.torlelin.suaraburungjagalpapua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/**
 * The start driver (README): opens the launcher, taps the screen named by -Dscreen (Audio296414,
 * Audio296416 or Market241533), runs the -Dsteps given (separated by ';': "tap N", "click
 * play|pause|prev|next|shuffle|repeat", "menu share|refresh|stop|goto_current_track|...",
 * "context GROUP N", "wait MILLISECS") and prints what the screen shows after each.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        Host host = new Host();
        String screen = System.getProperty("screen", "Audio296414");
        if (screen.equals("Market241533")) {
            host.open(MainActivity.class, 2);
            System.out.println("started: " + shadowOf(host.app).getNextStartedActivity());
            return;
        }
        Activity activity = screen.equals("Audio296416")
                ? host.open(Audio296416.class, 1).get() : host.open(Audio296414.class, 0).get();
        print(activity, "opened");
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            int id = words.length > 1 ? activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()) : 0;
            switch (words[0]) {
                case "tap":
                    RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                    list.findViewHolderForAdapterPosition(Integer.parseInt(words[1])).itemView.performClick();
                    break;
                case "click":
                    activity.findViewById(id).performClick();
                    break;
                case "menu":
                    shadowOf(activity).clickMenuItem(id);
                    break;
                case "context":
                    RoboMenuItem item = new RoboMenuItem(Integer.parseInt(words[2]));
                    item.setGroupId(Integer.parseInt(words[1]));
                    activity.onContextItemSelected(item);
                    break;
                case "wait":
                    host.advance(Integer.parseInt(words[1]));
                    break;
                default:
                    throw new IllegalArgumentException("Unknown step: " + step);
            }
            host.run();
            print(activity, step.trim());
        }
    }

    private static void print(Activity activity, String step) {
        StringBuilder out = new StringBuilder("== " + step + "\n");
        out.append("title: ").append(activity.getTitle()).append('\n');
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView row = (TextView) list.getChildAt(i);
            boolean current = row.getTypeface() != null && row.getTypeface().getStyle() == Typeface.BOLD;
            out.append(current ? " > " : "   ").append(row.getText()).append('\n');
        }
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        out.append("track: ").append(((TextView) activity.findViewById(R.id.track_title)).getText())
                .append(" | time ").append(((TextView) activity.findViewById(R.id.time_current)).getText())
                .append(" / ").append(((TextView) activity.findViewById(R.id.time_total)).getText())
                .append(" | seek bar ").append(seekBar.isEnabled() ? "enabled " : "disabled ")
                .append(seekBar.getProgress()).append('/').append(seekBar.getMax())
                .append(" | ").append(Host.shows(activity, R.id.play) ? "play" : "pause").append(" shown\n");
        if (ShadowToast.getLatestToast() != null) {
            out.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started != null) {
            out.append("started: ").append(started).append(' ')
                    .append(started.getExtras() != null ? started.getExtras() : "").append('\n');
        }
        System.out.println(out);
    }
}
