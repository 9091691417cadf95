package ixnotia.sa.util;

/**
 *
 *  <p>The WebConstants class is for defining web related constants.
 *
 **/
public interface WebConstants {

	/* CRLF sequence - Carriage Return Line Feed */
	String CRLF = "\r\n";

	/* 
	*  The following are the standard query string parameter names 
	*  used by Express. 
	*/
	String STARTNO = "st";
	String HIDE_SUMMARY = "hs";
	String SEARCH_WITHIN = "within";
	String DOC_ID = "__doc_id__";
	String QUERY_TERMS = "qt";
	String HL_TERMS = "ht";
	String OPTION = "opt";
	String SAVE_NAME = "sname";
	String SOURCE = "src";
	String PAGE ="pg";
	String SERIAL_NO ="sn";
	String AD_LINK ="adlk";
	String ID="id";
	String SELECT = "select";
	String CATEGORY = "cat";

	/*
	*  The following are standard HTTP header names. 
	*/
	String CONTENT_LENGTH = "Content-Length";
	String COOKIE = "Cookie";
	String EXPIRES = "Expires";
	String LOCATION = "Location";
	String CONTENT_TYPE = "Content-Type";
	String SET_COOKIE = "Set-Cookie";
	String SERVER = "Server";
	String USER_AGENT ="User-Agent";
	String AUTHENTICATE = "WWW-Authenticate";
	String AUTHORIZATION = "Authorization";
	String REFERER = "Referer"; // yes, it's misspelled in HTTP

	/** The following are time related constants  */
	long ONE_DAY = 1000*60*60*24; // in milliseconds
	long ONE_WEEK = 7*ONE_DAY; // in milliseconds

	/* The following represent HTTP request methods */
	String HTTP_GET_STR = "GET";
	String HTTP_POST_STR = "POST";
	int HTTP_GET = 0, HTTP_POST = 1;

	/** The following are for compare functions  */
	int COMPARE_SMALLER=-1;
	int COMPARE_GREATER=1;
	int COMPARE_EQUAL=0;
	int COMPARE_FAIL=-1000;

	long DYNAMIC_PAGE_EXPIRE = 1000*60*60;  // one hour
	long ALWAYS_EXPIRE = -ONE_DAY;
	long QUERY_SESSION_TIME = 1000*60*5; // time for a query session (5 min)
	 
}
