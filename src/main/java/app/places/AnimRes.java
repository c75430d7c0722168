/*
 * Gathers animation resource ids under short names for the shared views. SHOW and show, HIDE and
 * hide, and SPIN and loading are pairs naming the same resource, so either spelling in a pair
 * plays the same animation.
 */
package app.places;

import com.veltania.hungrynow.R;

/**
 * Animation ids of the shared views. Dialogs appear and disappear with the message animations,
 * bottom panels slide with the popup ones.
 */
public final class AnimRes {
	public static final int SHOW = R.anim.message_appear;
	public static final int HIDE = R.anim.message_disappear;
	public static final int show = R.anim.message_appear;
	public static final int hide = R.anim.message_disappear;
	public static final int slideIn = R.anim.popup_appear;
	public static final int slideOut = R.anim.popup_disappear;
	public static final int SPIN = R.anim.spin;
	public static final int loading = R.anim.spin;
	public static final int fadeIn = R.anim.fade_in;
	public static final int fadeOut = R.anim.fade_out;
	public static final int dragEnd = R.anim.drag_end;
}
