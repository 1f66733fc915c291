package lv.inbox.mailapp.rest.retrofit;

import android.accounts.Account;

/** Downloads of an account's authenticated links; the message screen is handed its factory. */
public class UriDownloader {
    public interface Factory {
        UriDownloader create(Account account);
    }
}
