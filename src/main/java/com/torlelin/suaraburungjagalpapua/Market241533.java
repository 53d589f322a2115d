/*
 * Opens this app's store link in whichever market MarketIntentUtil reports, reading the link tail
 * from a string resource and building an app URI plus a web URI for that store.
 */
package com.torlelin.suaraburungjagalpapua;

import android.content.Context;
import android.widget.Toast;

public class Market241533{
	
	public void runIntent(final Context context){
		final String subLink=context.getApplicationContext().getResources().getString(R.string.Market241533_sublink);
		if(MarketIntentUtil.isAmazonMarket()){//amazon
			String app=MarketIntentUtil.toAmazonAppPath(subLink);
			if(app.length()>0){
				MarketIntentUtil.openMarket(context,"amzn://apps/" + app,"http://www.amazon.com/gp/mas/dl/" + app);
			}else{
				Toast.makeText(context,R.string.unable_to_open_market_link,Toast.LENGTH_SHORT).show();
			}
		}else if(MarketIntentUtil.isAlternateMarket()){
			String app=MarketIntentUtil.getAlternateMarketUri(context,subLink);
			// A null or empty alternate URI is silently ignored, whereas the Amazon branch shows a
			// toast.
			if(app!=null&&!app.equals("")){
				MarketIntentUtil.openMarket(context,app,app);
			}
		}else{//other
			MarketIntentUtil.openMarket(context,
				"market://" + subLink,
				!subLink.startsWith("details?")&&!subLink.startsWith("developer?") ? (subLink.startsWith("dev?") ? "https://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink) : "http://play.google.com/store/apps/" + subLink
			);
		}
	}

}
