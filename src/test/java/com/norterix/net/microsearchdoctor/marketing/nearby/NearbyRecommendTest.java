package com.norterix.net.microsearchdoctor.marketing.nearby;

import com.norterix.net.microsearchdoctor.marketing.MarketingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 附近推荐: the department and province's ranking, my price under the money rule, my prices, who saw me. */
@RunWith(RobolectricTestRunner.class)
public class NearbyRecommendTest extends MarketingTest {

	@Test
	public void rankingPriceChangeMyPricesAndViewers() throws Exception {
		signIn("0");
		NearbyRecommendActivity d = launch(intent(NearbyRecommendActivity.class));
		recommend(d, d.rankingFragment, d.myPriceFragment, d.userSeeFragment, "刘芳", "13700137001");
	}
}
