/*
 * Socket message body whose only field is a list of ad beans.
 */
package dravidor.client.android.hardware.library.socket.bean;

import java.util.List;

import dravidor.client.android.hardware.library.bean.AdBean;

public class ReceiveAdMessageRequestBody extends SocketMessageBody {

    public List<AdBean> ads;
}
