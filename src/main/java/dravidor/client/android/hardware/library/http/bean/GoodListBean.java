/*
 * Wraps a list of GoodBean entries under the field goods.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

public class GoodListBean {
    public List<GoodBean> goods;
}
