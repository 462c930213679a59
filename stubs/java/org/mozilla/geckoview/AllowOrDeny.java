/* Stand-in for GeckoView's AllowOrDeny (engine not available from any registry). */
package org.mozilla.geckoview;

public enum AllowOrDeny { ALLOW, DENY }
