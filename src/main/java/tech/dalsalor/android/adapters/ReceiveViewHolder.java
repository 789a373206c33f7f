/*
 * Holds the prompt and command text views of a received console row, found once when the holder is
 * built so that each bind can set them directly.
 */
package tech.dalsalor.android.adapters;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import tech.dalsalor.android.R;

class ReceiveViewHolder extends RecyclerView.ViewHolder {

        TextView promptView;
        TextView commandView;

        ReceiveViewHolder(View v) {
            super(v);
            promptView = v.findViewById(R.id.tv_receive_prompt);
            commandView = v.findViewById(R.id.tv_receive_command);
        }

    }
