/*
 * Shows console lines in a RecyclerView, where sent and received lines each get their own layout
 * and holder type. Colors and font size come from the default shared preferences and are copied
 * into fields by loadPreferences, both in the constructor and on any later call. Sent rows use one
 * color for both the prompt and the command, while received rows color the prompt and the response
 * separately. The list is held by reference: addLine and clearLines change the caller's list and
 * refresh every row, while updateLinesPrompt rewrites prompts without notifying, so its change
 * shows only when a row is next bound.
 */
package tech.dalsalor.android.adapters;

import android.content.Context;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import tech.dalsalor.android.R;
import tech.dalsalor.android.models.ConsoleLine;

/**
 * Console Adapter
 *
 */

public class ConsoleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    private static String TAG = ConsoleAdapter.class.getSimpleName();

    /**
     * Shared with the caller, and list indexes are the adapter positions.
     */
    private List<ConsoleLine> lines;
    private Context context;

    private int outputColor;
    private int inputNameColor;
    private int inputResponseColor;
    private String fontSize;

    public ConsoleAdapter(List<ConsoleLine> lines, Context context) {
        this.lines = lines;
        this.context = context;
        loadPreferences();
    }

    @Override
    public int getItemCount() {
        return lines.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Type 0 is a sent line and 1 is a received one; onCreateViewHolder(ViewGroup, int) and the switch below
        // rely on these codes.
        return lines.get(position).isSend() ? 0 : 1;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View type 0 inflates the send layout; any other value falls through to the receive
        // layout.
        if (viewType == 0) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_send_console, parent, false);
            return new SendViewHolder(view);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.item_receive_console, parent, false);
        return new ReceiveViewHolder(view);

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Switching on the holder's own type keeps each cast in step with the holder that
        // onCreateViewHolder built for that type.
        switch (holder.getItemViewType()) {

            case 0:
                SendViewHolder sHolder = (SendViewHolder) holder;
                ConsoleLine sLine = lines.get(position);

                sHolder.setIsRecyclable(false);
                // fontSize must be a decimal integer string, or Integer.valueOf throws
                // NumberFormatException; the default "20" gives a 20 sp text size.
                sHolder.promptView.setTextSize(Integer.valueOf(fontSize));
                sHolder.commandView.setTextSize(Integer.valueOf(fontSize));

                sHolder.promptView.setText(sLine.getPrompt());
                sHolder.commandView.setText(sLine.getCommand());

                sHolder.promptView.setTextColor(outputColor);
                sHolder.commandView.setTextColor(outputColor);

                break;

            case 1:
                ReceiveViewHolder rHolder = (ReceiveViewHolder) holder;
                ConsoleLine rLine = lines.get(position);

                rHolder.setIsRecyclable(false);
                rHolder.promptView.setTextSize(Integer.valueOf(fontSize));
                rHolder.commandView.setTextSize(Integer.valueOf(fontSize));

                rHolder.promptView.setText(rLine.getPrompt());
                rHolder.commandView.setText(rLine.getCommand());

                // Received rows are the only ones that use two colors, one for the prompt and one
                // for the response.
                rHolder.promptView.setTextColor(inputNameColor);
                rHolder.commandView.setTextColor(inputResponseColor);

                break;

        }

    }

    /**
     * Only lines whose direction matches isSend change, so passing true leaves every received line
     * as it was.
     */
    public void updateLinesPrompt (String prompt, boolean isSend) {

        for (ConsoleLine line : lines) {

            if (line.isSend() == isSend) {

                line.setPrompt(prompt);

            }

        }

    }

    public void addLine (ConsoleLine line) {

        lines.add(line);
        // notifyDataSetChanged rebinds every row, not only the one just added.
        notifyDataSetChanged();

    }

    /**
     * Values are cached in fields, so rows only pick up preference changes after this runs again
     * and they rebind. Defaults are packed ARGB ints.
     */
    public void loadPreferences () {

        outputColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("output_color", Color.BLACK);
        inputNameColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("input_name_color", -16742454);
        inputResponseColor = PreferenceManager.getDefaultSharedPreferences(context).getInt("input_response_color", -12608179);
        // The size is kept as a string and is parsed each time a row is bound.
        fontSize = PreferenceManager.getDefaultSharedPreferences(context).getString("console_font_size", "20");

    }

    public void clearLines () {

        // Clears the caller's list itself, not a copy.
        lines.clear();
        notifyDataSetChanged();

    }

}
