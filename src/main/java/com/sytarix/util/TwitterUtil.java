/*
 * Lazily created singleton around twitter4j: the constructor builds a TwitterFactory from the
 * app's consumer key and secret, getRequestToken fetches and caches the OAuth request token, and
 * setTwitterFactory swaps in a Twitter bound to an access token.
 */
package com.sytarix.util;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtil {
	private Twitter mTwitter;
	private RequestToken mRequestToken;
	private static TwitterUtil instance;

	private TwitterFactory mTwitterFactory = null;

	private TwitterUtil() {
		ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
		configurationBuilder.setOAuthConsumerKey(Common.TWITTER_CONSUMER_KEY);
		configurationBuilder
				.setOAuthConsumerSecret(Common.TWITTER_CONSUMER_SECRET);
		Configuration configuration = configurationBuilder.build();

		mTwitterFactory = new TwitterFactory(configuration);
		mTwitter = mTwitterFactory.getInstance();
	}

	public Twitter getTwitter() {
		return mTwitter;
	}

	public static TwitterUtil getInstance() {
		if (instance == null)
			instance = new TwitterUtil();

		return instance;
	}

	/**
	 * The token is cached after the first success; a failed fetch leaves it null, so the next call
	 * retries.
	 */
	public RequestToken getRequestToken(){
		if(mRequestToken == null){
			try {
				mRequestToken =  mTwitterFactory.getInstance().getOAuthRequestToken(Common.TWITTER_CALLBACK_URL);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return mRequestToken;
		
	}
	
	public TwitterFactory getTwitterFactory(){
		return mTwitterFactory;
	}
	
	public void setTwitterFactory(AccessToken _accessToken){
		mTwitter = mTwitterFactory.getInstance(_accessToken);
	}

	/**
	 * Replaces the shared instance, dropping the cached token and the bound Twitter; holders of
	 * the old object keep it.
	 */
	public void reset(){
		instance = new TwitterUtil();
	}
}
