/*
 * Pairs an image URL with its size text, which getSize parses into two integers.
 */
package dravidor.client.android.hardware.library.bean;

import android.text.TextUtils;

import java.io.Serializable;

public class ImageUrlBean implements Serializable {

	private static final long serialVersionUID = 7801602966739805287L;

	public String size;
	public String image;

	public int[] getSize() {
		try {
			if (!TextUtils.isEmpty(size)) {
				// Expects exactly two comma-separated integers, so "640,480" gives {640, 480`}. A
				// null or empty size, any other part count, or a non-numeric part such as " 480"
				// gives {0, 0}.
				String[] array = size.split(",");
				if (array.length == 2) {
					return new int[]{Integer.valueOf(array[0]), Integer.valueOf(array[1])};
				}
			}
		} catch (Exception e) {
		}
		return new int[2];
	}

}
