package com.quavofen.easytaskapp.controllers;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quavofen.easytaskapp.models.SportNews;
import com.quavofen.easytaskapp.utils.IO;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sport News Async Task
 * Read automatically sport news (depends on language) from the internet
 */
public class SportNewsAsyncTask extends AsyncTask<Void, Void, List<SportNews>> {
    private static final String ISR_URL = "https://newsapi.org/v2/top-headlines?country=il&category=sports&apiKey=YOUR_API_KEY";
    private static final String ENG_URL = "https://newsapi.org/v2/top-headlines?country=gb&category=sports&apiKey=YOUR_API_KEY";
    WeakReference<TextView> tvSportNews;
    Exception error = null;
    private Thread thread;

    public SportNewsAsyncTask(TextView tvSportNews) {
        this.tvSportNews = new WeakReference<>(tvSportNews);
    }

    public SportNewsAsyncTask() {

    }

    /**
     * Take news from the internet and this news via JSON stored in new instance of List of SportNews
     * @param ignored
     * @return news from internet via JSON
     */
    @Override
    protected List<SportNews> doInBackground(Void... ignored) {
        List<SportNews> newsList = new ArrayList<>();
        try {
            String language = Locale.getDefault().getDisplayLanguage();
            String content = "";
            if (language.equals("עברית"))
                content = IO.readURL(ISR_URL); // get sport news from Israel
            else
                content = IO.readURL(ENG_URL); // get sport news from Great Britain
            JSONObject json_data = new JSONObject(content);
            JSONArray articles = json_data.getJSONArray("articles");
            for (int i = 0; i < articles.length(); i++) {
                JSONObject jsonObject = articles.getJSONObject(i);
                String title = jsonObject.get("title").toString();
                String dateTime = jsonObject.get("publishedAt").toString();
                SportNews sportNews = new SportNews(title, dateTime);
                newsList.add(sportNews);
            }
        } catch (Exception e) {
            error = e;
        }
        return newsList;
    }

    /**
     * Display the sport news inside tvSportNews
     */
    @Override
    protected void onPostExecute(List<SportNews> news) {
        TextView tvNews = tvSportNews.get();
        if (tvNews == null)
            return;
        if (error != null) {
            Toast.makeText(tvNews.getContext(), "Error " + error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        tvNews.setVisibility(View.VISIBLE);
        // display all news automatically blinks on the update articles section
        updateText(news, 0);
    }

    // Shows the news item at index i after 5 seconds, then moves on to the next one
    private void updateText(List<SportNews> newsList, int i) {
        if (!isCancelled()) {
            final TextView tvSportNews = this.tvSportNews.get();
            if (tvSportNews == null)
                return;
            final Handler handler = new Handler();
            if (i < newsList.size()) {
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Update TextView with the text
                                tvSportNews.setText(newsList.get(i).getDateTime() + " - " + newsList.get(i).getTitle());
                                // Loop
                                updateText(newsList, i + 1);
                            }
                        });
                    }
                });
                thread.start();
            }
        } else {
            tvSportNews.get().setVisibility(View.GONE);
        }
    }
}
