/*
 * Shows help questions in two lists, a frequently-asked one and a full one. Each list is backed by
 * its own QuestionAdapter, which also handles item taps. Both lists are filled by a single
 * background fetch that starts when the view is created and runs behind a progress dialog.
 */
package cn.galvivo.ui.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import cn.galvivo.R;
import cn.galvivo.application.MyApplication;
import cn.galvivo.bean.help.QuestionResponse;
import cn.galvivo.modules.main.ui.fragment.BaseFragment;
import cn.galvivo.net.ServerApi;
import cn.galvivo.ui.adapter.QuestionAdapter;
import cn.galvivo.util.AppUtil;

public class HelpFragment extends BaseFragment {

    private ListView frequentList;
    private ListView questionsList;
    private QuestionAdapter frequentAdapter;
    private QuestionAdapter questionAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_help, container, false);

        frequentList = (ListView) rootView.findViewById(R.id.frequently_list);
        questionsList = (ListView) rootView.findViewById(R.id.questions_list);

        frequentAdapter = new QuestionAdapter(getContext());
        frequentList.setAdapter(frequentAdapter);
        frequentList.setOnItemClickListener(frequentAdapter);

        questionAdapter = new QuestionAdapter(getContext());
        questionsList.setAdapter(questionAdapter);
        questionsList.setOnItemClickListener(questionAdapter);

        loadQuestions();

        return rootView;
    }

    /**
     * Fetches once, passing null, and keeps the response only when it is non-null. Both adapters
     * are filled from that one response, so on failure the lists stay empty and no message is
     * shown.
     */
    private void loadQuestions() {
        new AsyncTask<Intent, Void, Boolean>() {

            private QuestionResponse response;
            private Dialog progressDialog;

            protected void onPreExecute() {
                progressDialog = AppUtil.showProgressDialog(getActivity(), MyApplication.getResString(R.string.getting_info));
            }

            @Override
            protected Boolean doInBackground(Intent... params) {

                QuestionResponse resp = ServerApi.getQuestions(null);

                if (resp != null) {
                    response = resp;
                    return true;
                }

                return false;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                onQuestionsFetched(success);
            }

            protected void onQuestionsFetched(Boolean success) {
                // The dialog is dismissed before the success check so that it also closes when the
                // fetch fails.
                AppUtil.safeDismiss(progressDialog);

                if(success){
                    frequentAdapter.setQuestions(response.getFrequently());
                    questionAdapter.setQuestions(response.getQuestions());
                }
            }
        }.execute();

    }

}
