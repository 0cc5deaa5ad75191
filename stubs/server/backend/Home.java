// Stand-in for the backend's home-page adverts (hospitalCentralIssueAdList): the seed's ads, with the stand-in's own
// pictures and pages.
package backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Home {
	static final String[] AD = { "ad_pic", "index_url", "index_title" };

	/** The ads whose end_time (yyyy-MM-dd) is not past, their picture and page as URLs; "-10003" when there is none. */
	static Map<String, Object> adList(Backend.Req r) {
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> ad : Backend.store().where("ads")) {
			if (today.compareTo(String.valueOf(ad.get("end_time"))) <= 0) {
				Map<String, Object> row = Backend.pick(ad, AD);
				row.put("ad_pic", systemUrl(ad.get("ad_pic")));
				row.put("index_url", systemUrl(ad.get("index_url")));
				out.add(row);
			}
		}
		return Backend.with(Backend.state(out.isEmpty() ? "-10003" : "10001"), "list", out);
	}

	/** A file of stubs/server/system/, which the stand-in serves under /weixun/data/system/. */
	static String systemUrl(Object name) {
		return Backend.fileUrl(String.valueOf(name)).replace("/upload/", "/system/");
	}
}
