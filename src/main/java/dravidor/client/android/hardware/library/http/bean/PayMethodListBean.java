/*
 * Wraps a list of PayMethodBean entries under the field payMethod.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

public class PayMethodListBean {
    public List<PayMethodBean> payMethod;
}
