/*
 * Screen for one folder. It loads the folder record from the server, then builds three tabs over a
 * ViewPager: info, sub-folders and files. If the device is offline at start, or the request fails,
 * only the connection notice is shown and no tabs are built. The activity's AdSakti and its single
 * progress bar are handed to each fragment through setData. Home and back leave only when
 * showInterstitial returns false.
 */
package com.brirario.shared.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.brirario.shared.R;
import com.brirario.shared.adapter.AdapterPage;
import com.brirario.shared.fragment.FragmentFileInFolder;
import com.brirario.shared.fragment.FragmentFolderChild;
import com.brirario.shared.fragment.FragmentFolderInfo;
import com.brirario.shared.network.NetInterceptor;
import com.brirario.shared.network.NetInterface;
import com.brirario.shared.network.NetUtils;
import com.brirario.shared.utils.Preference;
import com.brirario.shared.utils.TabUtil;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * Tabbed view of one folder, given by the "folderID" extra: its info, its sub-folders and its
 * files. The folder record is fetched first, because the info tab is built from its body.
 */
public class ViewFolder extends ActivityHeader {

    /**
     * Read from the intent just before getFolder and passed to every fragment. It stays null when
     * offline, since no request is made then.
     */
    private String folderID;
    private NetUtils netUtils;
    private Preference preference;
    /**
     * The offline notice, shown both by the start-up check and after a failed request.
     */
    private View connection;
    private CircularProgressBar progressBar;
    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_folder);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.view_folder_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        netUtils = new NetUtils(this);
        preference = new Preference(this);

        connection = findViewById(R.id.connection);
        LinearLayout adView = (LinearLayout) findViewById(R.id.adView);
        progressBar = (CircularProgressBar) findViewById(R.id.progressBar);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);

        if (!netUtils.isOnline()) {
            connection.setVisibility(View.VISIBLE);
        } else {
            // The banner and interstitial are set up only when online; offline, the screen shows
            // the notice and nothing else.
            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            folderID = getIntent().getStringExtra("folderID");
            getFolder();
        }
    }

    /**
     * The Authorization value is built from the full URL with its query, and the headers go to
     * NetInterceptor. Redirects are not followed, so a redirect answer reaches onResponse as it
     * is.
     */
    private void getFolder() {
        progressBar.setVisibility(View.VISIBLE);

        String folderUrl = netUtils.serverUrl() + "/v1_2/folders/" + folderID + "?locale=en-US";
        String oauth = netUtils.oauth(folderUrl);

        TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", oauth);

        OkHttpClient.Builder httpClient = netUtils.builder();
        httpClient.addInterceptor(new NetInterceptor(params));
        httpClient.followRedirects(false);

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), httpClient);

        NetInterface netInterface = retrofit.create(NetInterface.class);

        Call<String> call = netInterface.fourApi(folderUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // Hidden before the tabs are built; setTabs then gives this same spinner to all
                // three fragments.
                progressBar.setVisibility(View.GONE);
                // An error body (e.g. a private folder's message) is passed on as well; the info
                // tab shows it.
                setTabs(netUtils.getBody(response));
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // No tabs are built after a failure, so the pager stays empty beneath the notice.
                progressBar.setVisibility(View.GONE);
                connection.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Tabs and fragments are added in the same order, so tab i selects page i. One files tab
     * lists every file: category "0" means all, as ViewFile uses for a folder's files.
     */
    private void setTabs(String json) {
        ArrayList<Fragment> listFragment = new ArrayList<>();

        // Only the info fragment gets the body from getFolder; the other two get the folder id,
        // and the files fragment also gets a category.
        Bundle bundleInfo = new Bundle();
        bundleInfo.putString("json", json);
        bundleInfo.putString("folderID", folderID);
        FragmentFolderInfo fragmentInfo = new FragmentFolderInfo();
        fragmentInfo.setArguments(bundleInfo);
        fragmentInfo.setData(adSakti, progressBar);
        listFragment.add(fragmentInfo);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.label_info));

        Bundle bundleChild = new Bundle();
        bundleChild.putString("folderID", folderID);
        FragmentFolderChild fragmentChild = new FragmentFolderChild();
        fragmentChild.setArguments(bundleChild);
        fragmentChild.setData(adSakti, progressBar);
        listFragment.add(fragmentChild);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.view_folder_tab_folders));

        Bundle bundleFile = new Bundle();
        bundleFile.putString("folderID", folderID);
        bundleFile.putString("category", "0");
        FragmentFileInFolder fragmentFile = new FragmentFileInFolder();
        fragmentFile.setArguments(bundleFile);
        fragmentFile.setData(adSakti, progressBar);
        listFragment.add(fragmentFile);
        tabLayout.addTab(tabLayout.newTab().setText(R.string.view_folder_tab_files));

        new TabUtil(this).fixed(tabLayout);

        AdapterPage adapterPage = new AdapterPage(getSupportFragmentManager(), listFragment);
        // A limit equal to the page count (3 here) keeps the two neighbours of any page alive, so
        // switching tabs does not recreate a fragment's view.
        viewPager.setOffscreenPageLimit(listFragment.size());
        viewPager.setAdapter(adapterPage);
        // Swiping the pager moves the tab indicator, and the tab listener below moves the pager,
        // so the two stay in step both ways.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home is reported as handled even when showInterstitial returns true and the screen
        // stays, so the event goes no further.
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // The same exit as the home button: finish with the slide-back animation unless
        // showInterstitial returns true.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }
}
