package dravidor.client.android.hardware.library.bean;

import java.io.Serializable;
import java.util.List;

//{"id": 1, "name": "冠能"， "foodTypes": [{"id": 1,"name":"成犬粮"}] }
public class BowlFoodBrandBean implements Serializable {
	public int id;
	public String name;
	public List<BowlFoodTypeBean> foodTypes;
}
