package syrono.com.tulu.android;

/** The source of the bar code data. */
public enum IntentSource {
  /** Scan initiated from within the app. */
  NATIVE_APP_INTENT,
  /** Scan of a bar code represented as a URI from search results. */
  PRODUCT_SEARCH_LINK,
  /** Scan of a bar code represented as a URI from a general search. */
  ZXING_LINK,
  /** Scan where source is unknown (not expected) */
  NONE
}
