/*
 * An AlertDialog with its own layout: a title, a message and up to three buttons (no, neutral,
 * yes). The setters resolve string resource ids and only store the text and listeners in fields.
 * onCreate reads those fields once when the dialog is first built, so the setters must be called
 * before the dialog is shown to take effect. A button group with empty text and no listener is
 * hidden. Any other group gets its label, its listener and a rotating animation.
 */
package tech.dalsalor.android.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Objects;

import tech.dalsalor.android.R;

public class CustomMessageDialog extends AlertDialog {

    /**
     * Kept to resolve string resources and to load the animation in onCreate.
     */
    private final Context context;
    private CharSequence message;
    private CharSequence title;
    private CharSequence noText, yesText, neutralText;
    private View.OnClickListener noListener, yesListener, neutralListener;

    public CustomMessageDialog(Context context) {
        super(context);
        this.context = context;
        // The window background is made transparent so only the layout's own shapes show.
        // requireNonNull throws a NullPointerException if the dialog has no window.
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * An unknown resource id throws Resources.NotFoundException here, at the moment the setter is
     * called.
     */
    private CharSequence getText(int id) {
        return context.getText(id);
    }

    public void setMessage(int id) {
        this.message = getText(id);
    }

    public void setYesButton(int id, View.OnClickListener listener) {
        this.yesText = getText(id);
        this.yesListener = listener;
    }

    public void setNoButton(int id, View.OnClickListener listener) {
        this.noText = getText(id);
        this.noListener = listener;
    }

    public void setNeutralButton(int id, View.OnClickListener listener) {
        this.neutralText = getText(id);
        this.neutralListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_custom_message);
        TextView mMessageTitle = findViewById(R.id.tvTitle);
        TextView mMessage = findViewById(R.id.tvMessage);
        ConstraintLayout noContent = findViewById(R.id.contentNo);
        ConstraintLayout yesContent = findViewById(R.id.contentYes);
        ConstraintLayout neutralContent = findViewById(R.id.contentNeutral);
        ImageButton mNoButton = findViewById(R.id.btnNo);
        ImageButton mYesButton = findViewById(R.id.btnYes);
        ImageButton mNeutralButton = findViewById(R.id.btnNeutral);
        TextView mNegativeText = findViewById(R.id.tvNo);
        TextView mPositiveText = findViewById(R.id.tvYes);
        TextView mNeutralText = findViewById(R.id.tvNeutral);
        // One animation object is started on every visible button, so they all rotate together.
        final Animation anim = AnimationUtils.loadAnimation(context, R.anim.rotate_around_center_point);
        // If setTitle was never called, title is null and the TextView shows empty text.
        mMessageTitle.setText(this.title);
        mMessage.setText(this.message);
        // setear el listener y el boton del boton de rechazo
        if (TextUtils.isEmpty(noText) && noListener == null) {
            noContent.setVisibility(View.GONE);
        } else {
            mNegativeText.setText(noText);
            mNoButton.setOnClickListener(noListener);
            mNoButton.startAnimation(anim);
        }
        // setear el listener y el boton del medio
        if (TextUtils.isEmpty(neutralText) && neutralListener == null) {
            neutralContent.setVisibility(View.GONE);
        } else {
            mNeutralText.setText(neutralText);
            mNeutralButton.setOnClickListener(neutralListener);
            mNeutralButton.startAnimation(anim);
        }
        // setear el listener y el boton del aceptacion
        if (TextUtils.isEmpty(yesText) && yesListener == null) {
            yesContent.setVisibility(View.GONE);
        } else {
            mPositiveText.setText(yesText);
            mYesButton.setOnClickListener(yesListener);
            mYesButton.startAnimation(anim);
        }
    }

    /**
     * The text is stored in the field for tvTitle in the custom layout instead of being passed to
     * AlertDialog. Only this int overload fills that field.
     */
    @Override
    public void setTitle(int id) {
        title = getText(id);
    }
}
