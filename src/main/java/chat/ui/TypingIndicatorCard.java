/*
 * Shows a three-dot typing indicator in a chat list row and animates it with a looping pulse. The
 * constructor finds the three dot views and gives them one oval background in the theme's tertiary
 * text color. For theme mode "1" only, it also sets the hint label to the typing string with its
 * first letter upper-cased. Each bind cancels any running pulse, builds a new AnimatorSet in
 * animatorSet and starts it. A listener restarts that set whenever it ends, so it loops until
 * stopAnimations removes the listener and cancels it.
 */
package chat.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.zoho.livechat.android.ViewIds;
import com.zoho.livechat.android.StringIds;
import com.zoho.livechat.android.models.SalesIQChat;
import com.zoho.livechat.android.modules.messages.domain.entities.Message;
import com.zoho.livechat.android.utils.ThemeUtils;

public class TypingIndicatorCard extends BaseMessageViewHolder {
    private View firstDot, secondDot, thirdDot;
    private AnimatorSet animatorSet;
    private TextView hintText;

    public TypingIndicatorCard(View view, boolean isOutgoing) {
        super(view, isOutgoing);
        firstDot = view.findViewById(ViewIds.typing_dot_one);
        secondDot = view.findViewById(ViewIds.typing_dot_two);
        thirdDot = view.findViewById(ViewIds.typing_dot_three);

        // One drawable instance is set on all three dots, so any change made to it shows on each
        // of them.
        GradientDrawable shape = ThemeUtils.createShapeDrawable(GradientDrawable.OVAL, ThemeUtils.resolveColor(firstDot.getContext(), android.R.attr.textColorTertiary));
        firstDot.setBackground(shape);
        secondDot.setBackground(shape);
        thirdDot.setBackground(shape);

        // hintText is looked up and assigned only in this branch; in other theme modes it stays
        // null.
        if ("1".equals(ThemeUtils.getThemeMode(firstDot.getContext()))) {
            hintText = view.findViewById(ViewIds.typing_text);
            String typingText = hintText.getContext().getResources().getString(StringIds.typing_text);
            // Upper-cases only the first character, so "typing" becomes "Typing". The string needs
            // at least one character, since substring(0,1) throws on an empty one.
            hintText.setText(typingText.substring(0,1).toUpperCase() + typingText.substring(1));
        }
    }

    @Override
    public void bind(SalesIQChat chat, Message message) {
        super.bind(chat, message);

        // A recycled holder may still be pulsing from an earlier bind. Stopping it first removes
        // the old restarting listener, so two loops never drive the same dots.
        if (animatorSet != null && animatorSet.isRunning()) {
            stopAnimations();
        }

        // Make the first dot play the animation
        ObjectAnimator animator1ScaleX = ObjectAnimator.ofFloat(firstDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator animator1ScaleY = ObjectAnimator.ofFloat(firstDot, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet firstDotAnimator = new AnimatorSet();
        firstDotAnimator.playTogether(animator1ScaleX, animator1ScaleY);

        // Make the second dot play the animation with delay
        ObjectAnimator animator2ScaleX = ObjectAnimator.ofFloat(secondDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator animator2ScaleY = ObjectAnimator.ofFloat(secondDot, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet secondDotAnimator = new AnimatorSet();
        secondDotAnimator.playTogether(animator2ScaleX, animator2ScaleY);
        secondDotAnimator.setStartDelay(250);

        // Make the third dot play the animation with more delay
        ObjectAnimator animator3ScaleX = ObjectAnimator.ofFloat(thirdDot, "scaleX", 1f, 1.6f, 1f);
        ObjectAnimator animator3ScaleY = ObjectAnimator.ofFloat(thirdDot, "scaleY", 1f, 1.6f, 1f);
        AnimatorSet thirdDotAnimator = new AnimatorSet();
        thirdDotAnimator.playTogether(animator3ScaleX, animator3ScaleY);
        thirdDotAnimator.setStartDelay(500);

        // Play all animations together in loop
        animatorSet = new AnimatorSet();
        animatorSet.playTogether(firstDotAnimator, secondDotAnimator, thirdDotAnimator);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        // This duration applies to each child animator, so every dot grows to 1.6x and back in 500
        // ms. With start delays of 0, 250 and 500 ms, one cycle ends after 1000 ms, when the third
        // dot settles.
        animatorSet.setDuration(500);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // AnimatorSet has no repeat count of its own, so restarting from onAnimationEnd is
                // what makes the pulse loop.
                animatorSet.start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        // Start all animations
        animatorSet.start();
    }

    /**
     * bind must have run first, because it creates animatorSet. Scales are reset because
     * cancelling leaves the dots at whatever size they had reached.
     */
    public void stopAnimations() {
        // The restarting listener goes first, or cancel() would end the set and start it again.
        animatorSet.removeAllListeners();
        animatorSet.cancel();
        firstDot.setScaleX(1f);
        firstDot.setScaleY(1f);
        secondDot.setScaleX(1f);
        secondDot.setScaleY(1f);
        thirdDot.setScaleX(1f);
        thirdDot.setScaleY(1f);
    }
}
