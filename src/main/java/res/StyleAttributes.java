package res;

import com.ixlelix.lagumansyursoffline.R;

/**
 * The attribute sets that the app's views read.
 */
public final class StyleAttributes {
	public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

	private StyleAttributes() {
	}
}
