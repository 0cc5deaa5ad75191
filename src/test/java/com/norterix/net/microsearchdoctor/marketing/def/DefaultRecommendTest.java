package com.norterix.net.microsearchdoctor.marketing.def;

import com.norterix.net.microsearchdoctor.marketing.MarketingTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** 科室推荐: the department's ranking, my price under the money rule, my prices, who saw me. */
@RunWith(RobolectricTestRunner.class)
public class DefaultRecommendTest extends MarketingTest {

	@Test
	public void rankingPriceChangeMyPricesAndViewers() throws Exception {
		signIn("0");
		DefaultRecommendActivity d = launch(intent(DefaultRecommendActivity.class));
		recommend(d, d.rankingFragment, d.myPriceFragment, d.userSeeFragment, "张志强", "13700137003");
	}
}
