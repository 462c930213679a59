/* Stand-in for GeckoView's Autocomplete: logins the engine fetches, saves and offers. */
package org.mozilla.geckoview;

public class Autocomplete {
    /**
     * Only the login callbacks are declared here; GeckoView's StorageDelegate also has address and
     * credit-card callbacks such as onAddressFetch and onCreditCardSave.
     */
    public interface StorageDelegate {
        default GeckoResult<LoginEntry[]> onLoginFetch(String domain) { return null; }
        default GeckoResult<LoginEntry[]> onLoginFetch() { return null; }
        default void onLoginSave(LoginEntry login) {}
        default void onLoginUsed(LoginEntry login, int usedFields) {}
    }

    public static class LoginEntry {
        public final String guid;
        public final String origin;
        public final String formActionOrigin;
        public final String username;
        public final String password;

        private LoginEntry(Builder b) {
            guid = b.guid;
            origin = b.origin;
            formActionOrigin = b.formActionOrigin;
            username = b.username;
            password = b.password;
        }

        public static class Builder {
            private String guid, origin, formActionOrigin, username = "", password = "";
            public Builder guid(String v) { guid = v; return this; }
            public Builder origin(String v) { origin = v; return this; }
            public Builder formActionOrigin(String v) { formActionOrigin = v; return this; }
            public Builder username(String v) { username = v; return this; }
            public Builder password(String v) { password = v; return this; }
            public LoginEntry build() { return new LoginEntry(this); }
        }
    }

    public abstract static class Option<T> {
        public final T value;
        public final int hint;

        Option(T value, int hint) {
            this.value = value;
            this.hint = hint;
        }
    }

    public static class SelectOption<T> extends Option<T> {
        public static class Hint {
            public static final int NONE = 0;
            public static final int GENERATED = 1;
            public static final int INSECURE_FORM = 2;
            public static final int DUPLICATE_USERNAME = 4;
            public static final int MATCHING_ORIGIN = 8;
        }

        SelectOption(T value, int hint) { super(value, hint); }
    }

    public static class LoginSelectOption extends SelectOption<LoginEntry> {
        public LoginSelectOption(LoginEntry value, int hint) { super(value, hint); }
    }

    public static class LoginSaveOption extends Option<LoginEntry> {
        public LoginSaveOption(LoginEntry value) { super(value, 0); }
    }
}
