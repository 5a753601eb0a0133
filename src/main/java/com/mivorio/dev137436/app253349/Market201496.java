package com.mivorio.dev137436.app253349;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market201496
{
    public void runIntent(Context context)
    {
		Context appContext = context.getApplicationContext();
		Resources appResources = appContext.getResources();
		String subLink = appResources.getString(R.string.Market201496_sublink);					
		
		if (LinkOpener.isAmazonMarket())
		{
			String amazonId = LinkOpener.getAmazonId(subLink);
			// An empty Amazon id shows a toast instead, while an empty alias in the branch below
			// silently does nothing.
			if (amazonId.length() > 0)
			{
				LinkOpener.openLink(context, "amzn://apps/" + amazonId, "http://www.amazon.com/gp/mas/dl/"+amazonId);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();					
			}
		}
		else
		if (LinkOpener.isAlternateMarket())
		{
			String alias = LinkOpener.getMarketAlias(context, subLink);
			
			if (alias!=null && !alias.equals(""))
			{
                LinkOpener.openLink(context, alias, alias);
			}
		}
		else
		{
			String fallbackLink;
			if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
			{
				fallbackLink = "http://play.google.com/store/apps/" + subLink;
			}
			else
			if (subLink.startsWith("dev?"))
			{
				fallbackLink = "https://play.google.com/store/apps/" + subLink;
			}
			else
				fallbackLink = "http://play.google.com/store/" + subLink;
			LinkOpener.openLink(context, "market://" + subLink, fallbackLink);
		}
	}
}
