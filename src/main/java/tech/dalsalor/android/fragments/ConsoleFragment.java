/*
 * Runs a text console: typed commands appear as local lines and are sent over whichever Bluetooth
 * link reports connected. Received text arrives by broadcast and is split into lines. The lines
 * are kept in a list shared with ConsoleAdapter, and the prompt strings are refreshed from default
 * preferences on resume and on the settings and clean broadcasts. The scroll and layout listeners
 * share two flags, so the list follows new output when the previous scroll ended at the bottom.
 * The receiver is registered in onCreateView and unregistered in onDestroyView, so it lives as
 * long as the view, not just between resume and pause.
 */
package tech.dalsalor.android.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import tech.dalsalor.android.R;
import tech.dalsalor.android.activities.ConsoleActivity;
import tech.dalsalor.android.adapters.ConsoleAdapter;
import tech.dalsalor.android.bluetooth.Bluetooth;
import tech.dalsalor.android.bluetooth.BluetoothLE;
import tech.dalsalor.android.models.ConsoleLine;
import tech.dalsalor.android.util.AppUtils;

public class ConsoleFragment extends androidx.fragment.app.Fragment {
    private static final String TAG = ConsoleFragment.class.getSimpleName();
	
    private ConsoleAdapter adapter;
    private RecyclerView messageList;
    /**
     * Created in the constructor and passed to each new ConsoleAdapter in onCreateView.
     */
    private List<ConsoleLine> messages;

    /**
     * These are the prompts for received and sent lines. Both stay empty until onResume reads
     * them.
     */
    private String inputName = "";
    private String outputSymbol = "";
    private TextView commandInput;

    /**
     * atBottom reflects the latest scroll callback, and wasAtBottom keeps the value from the
     * callback before it. Both start false.
     */
    private boolean atBottom = false;
    private boolean wasAtBottom = false;

    private LinearLayoutManager layoutManager;

    public ConsoleFragment() {
        messages = new ArrayList<>();
    }

    /**
     * Reads from the default preference store, not from the "ConsolePreference" store that
     * auto_scroll is read from.
     */
    private String readPreference(String key, String defValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        return prefs.getString(key, defValue);
    }

    // In advance mode the message is wrapped between STX (0x02) and ETX (0x03)
    private byte[] frameMessage(byte[] message) {
        if (ConsoleActivity.isAdvanceMode()) {
            byte[] buf = new byte[message.length + 2];
            buf[0] = 2;
            System.arraycopy(message, 0, buf, 1, message.length);
            buf[buf.length - 1] = 3;
            return buf;
        } else {
            return message;
        }
    }

    /**
     * Classic Bluetooth wins when both links report connected. With neither connected, the bytes
     * are dropped without notice. The classic link is looked up on every write, since it may
     * connect after onResume().
     */
    private void sendBytes(byte[] bytes) {
        if (Bluetooth.isConnected()) {
            Bluetooth.getInstance().write(bytes);
        } else if (BluetoothLE.isConnected()) {
            BluetoothLE.getInstance().write(bytes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_console, container, false);
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        ImageButton sendButton = view.findViewById(R.id.fragment_console_image_button_send);
        Typeface font = androidx.core.content.res.ResourcesCompat.getFont(Objects.requireNonNull(getContext()), R.font.myriad_pro_condensed);
        commandInput = view.findViewById(R.id.fragment_console_edit_text_command);
        commandInput.setTypeface(font);

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // trim strips whitespace from the ends, and replace removes only the exact
                // newline-then-tab pair, not a lone newline. Empty input still adds a line and
                // sends data: nothing in basic mode, {0x02, 0x03} in advance mode.
                String cmdText = commandInput.getText().toString().trim().replace("\n\t", "");
                ConsoleLine line = new ConsoleLine(outputSymbol, cmdText, true);
                adapter.addLine(line);
                adapter.notifyDataSetChanged();
                // getBytes uses the platform default charset.
                byte[] command = cmdText.getBytes();
                sendBytes(frameMessage(command));
                // The command is echoed to the console even when no link is connected, since
                // sendBytes drops the bytes silently in that case.
                commandInput.setText(null);
            }
        });
        messageList = view.findViewById(R.id.fragment_console_recycler_view_messages);
        messageList.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getContext());
        messageList.setLayoutManager(layoutManager);

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Example: with 20 items, the first visible at position 12 and 8 children laid
                // out, 8 + 12 >= 20, so the list counts as at the bottom.
                int position = layoutManager.findFirstVisibleItemPosition();
                int count = layoutManager.getItemCount();
                int child = layoutManager.getChildCount();

                // Remember whether the list was scrolled to the end before this scroll
                wasAtBottom = atBottom;
                atBottom = child + position >= count;
            }
        });

        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                       int oldTop, int oldRight, int oldBottom) {
                // Acts only when the list was at the end before the latest scroll. The 100 ms post
                // runs the call after this layout pass has finished. It scrolls to the last line,
                // or to 0 while the console is empty, since -1 is no position.
                if (wasAtBottom) {
                    messageList.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            messageList.smoothScrollToPosition(Math.max(adapter.getItemCount() - 1, 0));
                        }
                    }, 100);
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction("event_setting_changed");
        filter.addAction("event_message_received");
        filter.addAction("event_clean_console");

        // Paired with unregisterReceiver in onDestroyView.
        AppUtils.registerAppReceiver(Objects.requireNonNull(getContext()), receiver, new IntentFilter(filter));

        adapter = new ConsoleAdapter(messages, getContext());
        messageList.setAdapter(adapter);

        adapter.loadPreferences();
 
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The defaults apply when the keys have never been set.
        inputName = readPreference("input_name","Dispositivo: ");
        outputSymbol = readPreference("output_symbol", ">: ");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        Objects.requireNonNull(getContext()).unregisterReceiver(receiver);
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "event_message_received":
                        // requireNonNull throws when the intent has no extras. After trimming,
                        // "a\nb\n" gives the two lines "a" and "b", while an empty message still
                        // adds one empty line.
                        String message = Objects.requireNonNull(intent.getExtras()).getString("extra_message_received");
                        assert message != null;
                        for (String text : message.trim().split("\n")) {
                            ConsoleLine line = new ConsoleLine(inputName, text, false);
                            adapter.addLine(line);
                            adapter.notifyDataSetChanged();
                        }
                        SharedPreferences prefs = Objects.requireNonNull(getContext()).getSharedPreferences("ConsolePreference", Context.MODE_PRIVATE);
                        // Read from the "ConsolePreference" store with a default of false. This
                        // scroll is separate from the layout listener's follow-to-bottom.
                        if (prefs.getBoolean("auto_scroll", false)) {
                            messageList.smoothScrollToPosition(adapter.getItemCount() - 1);
                        }
                        break;
                    case "event_setting_changed":
                    case "event_clean_console":
                        // Both actions reload the prompts and the adapter's preferences, and only
                        // the clean action clears the lines first. The true and false flags match
                        // the ones given to ConsoleLine for sent and received lines.
                        if (action.equals("event_clean_console")) {
                            adapter.clearLines();
                        }
                        inputName = readPreference("input_name", "Dispositivo: ");
                        outputSymbol = readPreference("output_symbol", ">: ");
                        adapter.updateLinesPrompt(outputSymbol, true);
                        adapter.updateLinesPrompt(inputName, false);
                        adapter.loadPreferences();
                        adapter.notifyDataSetChanged();
                        break;
                }
            }
        }
    };
}
