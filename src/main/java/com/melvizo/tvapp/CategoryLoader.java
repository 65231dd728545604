/*
 * Background task that fetches the category list as XML, turns each category element into a map
 * holding its id and name, and appends it to the list given at construction. Back on the UI
 * thread, it shows that list in the activity's category gallery, attaches the selection listener
 * and hides the progress bar. The same list object later serves the delayed load task, which reads
 * category_id from it by gallery position.
 */
package com.melvizo.tvapp;

import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.uplay.v3.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class CategoryLoader extends AsyncTask{

    final PrivateActivity activity;
    final ArrayList categories;

    CategoryLoader(PrivateActivity activity, ArrayList categories) {
        super();
        this.activity = activity;
        this.categories = categories;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        XmlApiClient xmlApiClient = new XmlApiClient();
        String xml = xmlApiClient.fetchXml(activity.getResources().getString(R.string.api_url)+"cats/get/xxx/?" +
                "lang="+  PrivateActivity.language);

        Log.e("XML",xml);

        // A parse error leaves doc null, so no categories are added and the gallery gets an empty
        // adapter.
        Document doc = null;
        try {
            doc = xmlApiClient.parseXml(xml);
        } catch (DOMException e) {
        }
        if(doc != null){

            NodeList nl1 = doc.getElementsByTagName("category");
            for (int i = 0; i < nl1.getLength(); i++) {
                HashMap map = new HashMap();
                Element category = (Element)nl1.item(i);

                String category_id = xmlApiClient.getValue(category, "category_id");
                String category_name = xmlApiClient.getValue(category, "category_name");

                map.put("category_id", category_id);
                map.put("category_name", category_name);

                categories.add(map);

            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);
        CategoryAdapter adapter = new CategoryAdapter(activity, categories);
        activity.categoryGallery.setAdapter(adapter);
        activity.categoryGallery.setOnItemSelectedListener(new CategorySelectionListener(this));
        activity.progressBar.setVisibility(View.GONE);

    }
}
