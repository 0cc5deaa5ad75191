/*
 * Shows a doctor's case-history list that can be narrowed by case type, department, doctor and
 * free-text search, and pages in more rows when the list is pulled up. onCreate asks for the
 * report types and the department list. When the types arrive, the first one is selected and page
 * 0 is fetched. Each list request goes through one of three loadRportListData overloads, chosen by
 * which of currentSubject_id and currentDoctor_id still hold the "-1" sentinel. The reply lands on
 * handler2, which replaces the rows, or on handler6, which appends a page. The three checkboxes
 * act as exclusive tabs that open dropdown popups, and tapping a row fetches its report's HTML
 * path and opens it in ReportWebActivity.
 */
package com.norterix.net.microsearchdoctor.casehistory;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.kwapp.net.fastdevelop.utils.FDSharedPreferencesUtil;
import com.norterix.net.microsearchdoctor.R;
import com.norterix.net.microsearchdoctor.constant.Interfaces;
import com.norterix.net.microsearchdoctor.report.CommonUtils;
import com.norterix.net.microsearchdoctor.report.HtmlER;
import com.norterix.net.microsearchdoctor.report.HttpUtils;
import com.norterix.net.microsearchdoctor.report.Medicals;
import com.norterix.net.microsearchdoctor.report.MedicalsList;
import com.norterix.net.microsearchdoctor.report.ParserUtils;
import com.norterix.net.microsearchdoctor.report.PopListAdapter;
import com.norterix.net.microsearchdoctor.report.PopSubjectAdapter;
import com.norterix.net.microsearchdoctor.report.ReportAdapter;
import com.norterix.net.microsearchdoctor.report.ReportType;
import com.norterix.net.microsearchdoctor.report.ReportWebActivity;
import com.norterix.net.microsearchdoctor.report.SubjectList;
import com.norterix.net.microsearchdoctor.report.Subjects;
import com.norterix.net.microsearchdoctor.util.NetManagement;
import com.norterix.net.microsearchdoctor.view.XListView;

import java.util.ArrayList;
import java.util.List;

/**
 * @ProjectName: CalreToDoctor
 * @ClassName: CaseHistoryActivity
 * @Description: 病例历史
 */
public class CaseHistoryActivity extends Activity {
    //接口客户端标识
    private static final String CLIENT_KEY = "YOUR_CLIENT_KEY";

    /**
     * Pull-up list whose load-more callback raises current_page and fetches the next page.
     */
    private com.norterix.net.microsearchdoctor.view.XListView lv_info;
    private ImageView im_back;
    /**
     * Adapter over the shown rows; it is given handler4, so a message 1 from it triggers
     * refreshLoadData.
     */
    private ReportAdapter mReportAdapter;
    private List<MedicalsList> medicalsLists = new ArrayList<MedicalsList>();
    private EditText edt_search;
    private ImageView iv_search;

    /**
     * Three checkboxes used as dropdown tabs for case type, doctor and department; each is
     * unchecked again when its popup closes.
     */
    private CheckBox cb_case_type;
    private CheckBox cb_doctor;
    private CheckBox cb_office;
    /**
     * Filled by handler5 and null until the report-type reply arrives, which is why search and the
     * type tab check it first.
     */
    private List<ReportType> reportTypes;
    /**
     * Taken from the department reply in loadData; the department tab opens no popup while it is
     * null or empty.
     */
    private List<SubjectList> subjectLists;
    private Subjects subjects;
    /**
     * Doctors of the selected department, set by handler and cleared by each search; the doctor
     * tab shows a toast while it is null or empty.
     */
    private List<Doctor> doctors;
    private HospitalDoctor hospitalDoctor;
    private Medicals medicals;//报告单列表信息
    /**
     * The three current ids use "-1" to mean no choice; loadMore, refreshLoadData and the type
     * popup test the department and doctor ids against it to decide which filters to send.
     */
    private String currentCaseType = "-1";//默认选中的疾病
    private String currentSubject_id = "-1";//默认选中的科室
    private String currentDoctor_id = "-1";
    /**
     * Zero-based page index sent as page; onLoadMore raises it before loading and handler6 lowers
     * it again when that page fails.
     */
    private int current_page = 0;
    /**
     * Last search text; only the unfiltered load-more request sends it again as msg, and a fresh
     * unfiltered load clears it.
     */
    private String search_msg;
    /**
     * Page size sent as count_per_page; refreshLoadData temporarily sets it to the number of shown
     * rows and handler2 puts it back to 10.
     */
    private int count_per_page = 10;

    private NetManagement nNetManagement;
    private HtmlER mHtmlER;//报告单html路径
    private String device_id;
    private String token;
    private String doc_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_case_history);
        // initView runs before loadData because the response handlers write to the checkboxes and
        // list that initView looks up.
        nNetManagement = NetManagement.getNetManagement();
        initView();
        loadData();

    }

    protected void onResume() {
        super.onResume();
    }

    /**
     * Starts a fresh search: it resets to the first report type and clears the department and
     * doctor choices, the page and the doctor list, returning the tab labels to their defaults.
     * The request carries no page or count_per_page, and with an empty msg it omits msg too,
     * giving the unfiltered list of the first type. Callers check that reportTypes is non-empty
     * because get(0) would throw otherwise.
     */
    private void searchLoadReportData(String msg) {
        currentCaseType = reportTypes.get(0).getM_id();//每次查询默认的为第一个
        String[] keys = {"client_key", "device_id", "token", "doc_id", "type", "msg"};
        getFDSharedPreferences();
        String[] values = {CLIENT_KEY, device_id, token, doc_id, currentCaseType, msg};
        //恢复三个默认值
        currentSubject_id = "-1";
        currentDoctor_id = "-1";
        current_page = 0;
        // Stored so later load-more requests keep the search text; after a search the department
        // id is "-1", so loadMore routes them to the unfiltered overload that sends it.
        search_msg = msg;
        // Clearing doctors makes the doctor tab report no doctors until a department is picked
        // again.
        doctors = null;
        cb_case_type.setText(reportTypes.get(0).getName());
        cb_office.setText("科室");
        cb_doctor.setText("医生");
        //当搜索内容为空的时候重新去加载一次数据
        if (TextUtils.isEmpty(msg)) {
            String[] keys1 = {"client_key", "device_id", "token", "doc_id", "type"};
            String[] values1 = {CLIENT_KEY, device_id, token, doc_id, currentCaseType};
            nNetManagement.getString(this, handler2, keys1, values1, Interfaces.GETMEDICALLIST, null);
        } else {
            nNetManagement.getString(this, handler2, keys, values, Interfaces.GETMEDICALLIST, null);
        }
    }

    /**
     * 加载数据
     */
    private void loadData() {
        // Report types are requested with type 1 and answered on handler5, which also triggers the
        // first list load.
        String[] keys = {"type"};
        String[] values = {"1"};
        nNetManagement.getString(this, handler5, keys, values, Interfaces.GETREPORTTYPE, null);
        //科室列表
        HttpUtils.doGetAsyn(Interfaces.GETSUBJECTLIST, new HttpUtils.CallBack() {
            @Override
            public void onRequestComplete(String result) {
                // The department list is fetched separately; if parsing yields null, subjectLists
                // stays null and the department tab opens no popup.
                subjects = ParserUtils.parserSubjectList(result);
                if (subjects != null) {
                    subjectLists = subjects.getList();
                }
            }
        });

    }

    /**
     * Re-reads the device id, token and doctor id from the msd preferences before every request,
     * so each call sends the values stored at that moment.
     */
    private void getFDSharedPreferences() {
        device_id = FDSharedPreferencesUtil.get(this, "msd", "device_id");
        token = FDSharedPreferencesUtil.get(this, "msd", "token");
        doc_id = FDSharedPreferencesUtil.get(this, "msd", "doc_id");
    }

    /**
     * 加载的时候默认加载全部
     */
    private void loadRportListData(boolean isLoadMore) {
        // Unfiltered list request. With isLoadMore the current page goes to handler6 for
        // appending; otherwise the page resets to 0, the stored search text is cleared and the
        // reply replaces the list on handler2. For example, after a search for a name, the next
        // pull asks for page 1 with msg set to that name.
        String[] keys = {"client_key", "device_id", "token", "doc_id", "type", "page", "count_per_page"};
        getFDSharedPreferences();
        if (isLoadMore) {
            String[] values = {CLIENT_KEY, device_id, token, doc_id, currentCaseType, current_page + "", count_per_page + ""};
            // The search text is added only for load-more so paging continues the same search;
            // keys and values are rebuilt together to keep their positions matched.
            if (!TextUtils.isEmpty(search_msg)) {
                keys = new String[]{"client_key", "device_id", "token", "doc_id", "type", "page", "count_per_page", "msg"};
                values = new String[]{CLIENT_KEY, device_id, token, doc_id, currentCaseType, current_page + "", count_per_page + "", search_msg};
            }
            nNetManagement.getString(this, handler6, keys, values, Interfaces.GETMEDICALLIST, null);
        } else {
            current_page = 0;
            search_msg = null;
            String[] values = {CLIENT_KEY, device_id, token, doc_id, currentCaseType, current_page + "", count_per_page + ""};
            nNetManagement.getString(this, handler2, keys, values, Interfaces.GETMEDICALLIST, null);
        }
    }

    /**
     * Department-filtered variant: it sends subject_id but neither msg nor a doctor, and splits
     * between handler2 and handler6 in the same way as the unfiltered one.
     */
    private void loadRportListData(String subject_id, boolean isLoadMore) {
        String[] keys = {"client_key", "device_id", "token", "doc_id", "type", "subject_id", "page", "count_per_page"};
        getFDSharedPreferences();
        if (isLoadMore) {
            String[] values = {CLIENT_KEY, device_id, token, doc_id, currentCaseType, subject_id, current_page + "", count_per_page + ""};
            nNetManagement.getString(this, handler6, keys, values, Interfaces.GETMEDICALLIST, null);
        } else {
            current_page = 0;
            String[] values = {CLIENT_KEY, device_id, token, doc_id, currentCaseType, subject_id, current_page + "", count_per_page + ""};
            nNetManagement.getString(this, handler2, keys, values, Interfaces.GETMEDICALLIST, null);
        }
    }

    /**
     * 按科室和医生加载数据
     *
     * @param subject_id
     * @param to_doc_id
     */
    private void loadRportListData(String subject_id, String to_doc_id, boolean isLoadMore) {
        // Department-and-doctor variant: both ids are sent, again replacing on handler2 and
        // appending on handler6.
        String[] keys = {"client_key", "device_id", "token", "doc_id", "type", "subject_id", "to_doc_id", "page", "count_per_page"};
        getFDSharedPreferences();
        if (isLoadMore) {
            String[] values = {CLIENT_KEY, device_id, token, doc_id, currentCaseType, subject_id, to_doc_id, current_page + "", count_per_page + ""};
            nNetManagement.getString(this, handler6, keys, values, Interfaces.GETMEDICALLIST, null);
        } else {
            current_page = 0;
            String[] values = {CLIENT_KEY, device_id, token, doc_id, currentCaseType, subject_id, to_doc_id, current_page + "", count_per_page + ""};
            nNetManagement.getString(this, handler2, keys, values, Interfaces.GETMEDICALLIST, null);
        }

    }

    /**
     * 根据科室加载医生信息
     */
    private void loadDoctor(String subject_id) {
        // Asks for the hospital's doctors, restricted to subject_id when one is given; the reply
        // on handler replaces doctors.
        getFDSharedPreferences();
        if (TextUtils.isEmpty(subject_id)) {
            String[] keys = {"client_key", "device_id", "token", "doc_id"};
            String[] values = {CLIENT_KEY, device_id, token, doc_id};
            nNetManagement.getString(this, handler, keys, values, Interfaces.GETHOSPITALDOCTOR, null);
        } else {
            String[] keys = {"client_key", "device_id", "token", "doc_id", "subject_id"};
            String[] values = {CLIENT_KEY, device_id, token, doc_id, subject_id};
            nNetManagement.getString(this, handler, keys, values, Interfaces.GETHOSPITALDOCTOR, null);
        }

    }

    /**
     * 初始化控件
     */
    private void initView() {
        // Only pull-up loading is enabled; pull-to-refresh is turned off on the next line.
        lv_info = (XListView) findViewById(R.id.lv_history_info);
        lv_info.setPullLoadEnable(true);//允许上拉加载更多
        lv_info.setPullRefreshEnable(false);
        lv_info.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // The page is raised before the request so loadMore sends the next index; handler6
                // undoes this when that page comes back as a failure.
                current_page++;
                loadMore();
            }
        });
        mReportAdapter = new ReportAdapter(this, medicalsLists, R.layout.item_case_history, handler4);
        lv_info.setAdapter(mReportAdapter);

        lv_info.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row asks for its report's HTML path with the row's own type and id rather
                // than the current tab choice; handler3 opens the result.
                String[] keys = {"type", "id"};
                MedicalsList medicalsList = (MedicalsList) lv_info.getItemAtPosition(position);
                String m_id = medicalsList.getM_id();
                String type = medicalsList.getType();
                String[] values = {type, m_id};
                nNetManagement.getString(CaseHistoryActivity.this, handler3, keys, values, Interfaces.GETHTMLER, null);
            }
        });

        im_back = (ImageView) findViewById(R.id.iv_case_history_back);
        im_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //搜索框处理事件
        edt_search = (EditText) findViewById(R.id.edt_search_name);
        edt_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returns true only for the search action or Enter, so other editor actions keep
                // their default handling.
                boolean isSearch = false;
                // The event may be null for IME actions, so the Enter test checks it first.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    String name = v.getText().toString().trim();
                    if (!TextUtils.isEmpty(name)) {
                        if (reportTypes != null && reportTypes.size() > 0) {
                            searchLoadReportData(name);
                        } else {
                            CommonUtils.showToast("暂无报告单类型");
                        }
                    } else {
                        CommonUtils.showToast("内容不能为空");
                    }

                    isSearch = true;
                }
                return isSearch;
            }
        });
        edt_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without report types searchLoadReportData cannot pick its default type, so edits
                // made before they load are ignored.
                if (reportTypes == null || reportTypes.size() == 0) {
                    return;
                }
                // Every edit reruns the search. Clearing the box reloads the unfiltered list of
                // the first type and toggles the soft keyboard.
                if (TextUtils.isEmpty(s.toString())) {
                    searchLoadReportData(null);
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);//自动隐藏
                } else {
                    searchLoadReportData(s.toString());
                }
            }
        });
        iv_search = (ImageView) findViewById(R.id.iv_search);
        iv_search.setOnClickListener(new View.OnClickListener() {//搜索按钮
            @Override
            public void onClick(View v) {

                // Uses the same checks as the keyboard search action, with a differently worded
                // toast when no types are loaded.
                String name = edt_search.getText().toString().trim();
                if (!TextUtils.isEmpty(name)) {
                    if (reportTypes != null && reportTypes.size() > 0) {
                        searchLoadReportData(name);
                    } else {
                        CommonUtils.showToast("暂无病例类型");
                    }
                } else {
                    CommonUtils.showToast("内容不能为空");
                }
            }
        });

        cb_case_type = (CheckBox) findViewById(R.id.cb_type);
        cb_doctor = (CheckBox) findViewById(R.id.cb_doctor);
        cb_office = (CheckBox) findViewById(R.id.cb_office);
        // Checking a tab unchecks the other two, and their own listeners then reset every text
        // colour. The highlight colour is set last so it survives those callbacks; the type and
        // doctor listeners below follow the same pattern.
        cb_office.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                restoreTextColor();
                if (isChecked) {
                    if (cb_case_type.isChecked() || cb_doctor.isChecked()) {
                        cb_case_type.setChecked(false);
                        cb_doctor.setChecked(false);
                    }
                    // The department popup opens only after departments have loaded and a case
                    // type is selected, which handler5 sets once report types arrive.
                    if (subjectLists != null && subjectLists.size() > 0) {
                        //已选定病例类型时弹出科室列表
                        if (!"-1".equals(currentCaseType)) {
                            showSubjectPopupWindow();
                        }
                    }
                    cb_office.setTextColor(Color.parseColor("#1fccc2"));
                }
            }
        });
        cb_case_type.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                restoreTextColor();
                if (isChecked) {
                    if (cb_office.isChecked() || cb_doctor.isChecked()) {
                        cb_office.setChecked(false);
                        cb_doctor.setChecked(false);
                    }
                    // The type popup opens only once report types are loaded; the tab is
                    // highlighted either way.
                    if (reportTypes != null && reportTypes.size() > 0) {
                        showPopUpWindow();
                    }
                    cb_case_type.setTextColor(Color.parseColor("#1fccc2"));
                }
            }
        });
        cb_doctor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                restoreTextColor();
                if (isChecked) {
                    if (cb_office.isChecked() || cb_case_type.isChecked()) {
                        cb_office.setChecked(false);
                        cb_case_type.setChecked(false);
                    }
                    // doctors is filled only after a department is picked, so until then this tab
                    // just shows a toast.
                    if (doctors != null && doctors.size() > 0) {
                        showDoctorWindow();
                    } else {
                        CommonUtils.showToast("暂无医生");
                    }
                    cb_doctor.setTextColor(Color.parseColor("#1fccc2"));
                }
            }
        });

    }

    /**
     * Full-width dropdown under the doctor tab. Picking a doctor relabels the tab and reloads the
     * list, sending the current department as well, but only if the doctor id changed.
     */
    private void showDoctorWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.item_popupwindows_list, null);
        final ListView listView = (ListView) view.findViewById(R.id.lv_item);
        if (doctors != null && doctors.size() > 0) {
            PopupDoctorAdapter popListAdapter = new PopupDoctorAdapter(this, doctors);
            listView.setAdapter(popListAdapter);
            // Focusable popup with a background drawable set. Its dismiss listener unchecks the
            // tab, so the tab can open the popup again.
            final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAsDropDown(cb_doctor);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    restoreTextColor();
                    cb_doctor.setChecked(false);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (doctors != null && doctors.size() > 0) {
                        Doctor doctor = doctors.get(position);
                        cb_doctor.setText(doctor.getDoctor_name());
                        restoreTextColor();
                        cb_doctor.setChecked(false);
                        // Picking the doctor that is already selected skips the reload.
                        if (!currentDoctor_id.equals(doctor.getDoctor_id())) {
                            //选中的医生改变了,重新加载数据
                            currentDoctor_id = doctor.getDoctor_id();
                            loadRportListData(currentSubject_id, currentDoctor_id, false);
                        }
                        popupWindow.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Dropdown of report types under the type tab. A changed type reloads with whatever filters
     * remain; for example, a department with no doctor goes through the two-argument overload.
     */
    private void showPopUpWindow() {
        View view = LayoutInflater.from(this).inflate(R.layout.item_popupwindows_list, null);
        final ListView listView = (ListView) view.findViewById(R.id.lv_item);
        if (reportTypes != null) {
            PopListAdapter popListAdapter = new PopListAdapter(this, reportTypes);
            listView.setAdapter(popListAdapter);
            final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAsDropDown(cb_case_type);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    restoreTextColor();
                    cb_case_type.setChecked(false);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (reportTypes != null && reportTypes.size() > 0) {
                        ReportType reportType = reportTypes.get(position);
                        cb_case_type.setText(reportType.getName());
                        restoreTextColor();
                        cb_case_type.setChecked(false);
                        if (!currentCaseType.equals(reportType.getM_id())) {
                            //当前的疾病改变了,按已选的科室和医生重新加载数据
                            currentCaseType = reportType.getM_id();
                            if (!"-1".equals(currentSubject_id)) {
                                if (!"-1".equals(currentDoctor_id)) {
                                    loadRportListData(currentSubject_id, currentDoctor_id, false);
                                } else {
                                    loadRportListData(currentSubject_id, false);
                                }
                            } else {
                                loadRportListData(false);
                            }
                        }
                        popupWindow.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Resets all three tab labels to white; it runs on every check change and every dismissal
     * before a highlight is applied.
     */
    private void restoreTextColor() {
        cb_office.setTextColor(Color.parseColor("#ffffff"));
        cb_case_type.setTextColor(Color.parseColor("#ffffff"));
        cb_doctor.setTextColor(Color.parseColor("#ffffff"));
    }

    /**
     * Dropdown of departments under the department tab, shown only when departments are loaded.
     */
    private void showSubjectPopupWindow() {

        View view = LayoutInflater.from(this).inflate(R.layout.item_popupwindows_list, null);
        final ListView listView = (ListView) view.findViewById(R.id.lv_item);

        if (subjectLists != null && subjectLists.size() > 0) {
            PopSubjectAdapter popListAdapter = new PopSubjectAdapter(this, subjectLists);
            listView.setAdapter(popListAdapter);
            final PopupWindow popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.setAnimationStyle(R.style.PopupAnimation);
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            popupWindow.showAsDropDown(cb_office);
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    restoreTextColor();
                    cb_office.setChecked(false);
                }
            });
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The position indexes the subjects list, which is the list that subjectLists
                    // was taken from and that the adapter displays.
                    SubjectList subjectList = subjects.getList().get(position);
                    cb_office.setText(subjectList.getSubject_name());
                    restoreTextColor();
                    cb_office.setChecked(false);
                    // A new department reloads its doctors and the department-filtered list. The
                    // doctor filter is not sent here, and handler resets currentDoctor_id to "-1"
                    // when the doctors arrive.
                    if (!currentSubject_id.equals(subjectList.getSubject_id())) {
                        //科室改变了,重新加载医生信息和数据
                        currentSubject_id = subjectList.getSubject_id();
                        loadDoctor(currentSubject_id);
                        loadRportListData(currentSubject_id, false);
                    }
                    popupWindow.dismiss();
                }
            });
        }
    }

    /**
     * Receives messages from ReportAdapter; what 1 refetches everything currently shown.
     */
    public Handler handler4 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    refreshLoadData();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Refetches all shown rows in one request: the page size becomes the adapter's row count, page
     * 0 is loaded with the current filters, and current_page is restored so the next pull
     * continues where paging was. For example, with three pages of 10 shown and current_page 2, it
     * asks for page 0 with 30 rows, current_page returns to 2, and handler2 sets the size back to
     * 10. A count of -1 skips the refresh.
     */
    private void refreshLoadData() {
        int page = current_page;
        count_per_page = mReportAdapter.getDatasSize();
        if (-1 != count_per_page) {
            if ("-1".equals(currentSubject_id)) {
                loadRportListData(false);
            } else if ("-1".equals(currentDoctor_id)) {
                loadRportListData(currentSubject_id, false);
            } else {
                loadRportListData(currentSubject_id, currentDoctor_id, false);
            }
            current_page = page;
        }
    }

    /**
     * Chooses the overload for the next page from the filters that are set; the doctor id is only
     * considered once a department is chosen.
     */
    private void loadMore() {
        if ("-1".equals(currentSubject_id)) {
            loadRportListData(true);
        } else if ("-1".equals(currentDoctor_id)) {
            loadRportListData(currentSubject_id, true);
        } else {
            loadRportListData(currentSubject_id, currentDoctor_id, true);
        }
    }

    //数据
    private Handler handler2 = new Handler() {
        // Replies to fresh loads. The page size returns to 10 whatever the outcome. State 10001
        // replaces the rows and scrolls to the top, and -10003 empties the list and shows the
        // server message.
        public void handleMessage(Message msg) {
            count_per_page = 10;
            switch (msg.what) {
                case 2002:
                    //业务处理
                    Log.i("-------------", currentSubject_id);
                    Log.i("------------", currentCaseType);
                    medicals = ParserUtils.parserMedical(msg.obj.toString());
                    if (medicals != null) {
                        if ("10001".equals(medicals.getState())) {
                            mReportAdapter.setDatas(medicals.getList());
                            lv_info.setSelection(0);
                        } else if ("-10003".equals(medicals.getState())) {
                            mReportAdapter.setDatas(new ArrayList<MedicalsList>());
                            CommonUtils.showToast(medicals.getMessage());
                        }
                    }

                    break;
            }
        }
    };

    private Handler handler6 = new Handler() {
        // Replies to load-more. The footer is stopped for any message and 10001 appends the page.
        // On -10003 or -10002 current_page steps back, never below 0, so the next pull retries the
        // same page: if page 3 fails, current_page returns to 2 and the next pull asks for 3
        // again.
        public void handleMessage(Message msg) {
            lv_info.stopLoadMore();
            switch (msg.what) {
                case 2002:
                    //业务处理
                    Log.i("-------------", currentSubject_id);
                    Log.i("------------", currentCaseType);
                    medicals = ParserUtils.parserMedical(msg.obj.toString());
                    if (medicals != null) {
                        if ("10001".equals(medicals.getState())) {
                            mReportAdapter.addDatas(medicals.getList());
                        } else if ("-10003".equals(medicals.getState()) || "-10002".equals(medicals.getState())) {

                            //当前页面加载数据失败,数据还是显示的上一页面的数量值
                            if (current_page > 0) {
                                current_page--;
                            }
                            mReportAdapter.addDatas(new ArrayList<MedicalsList>());
                            CommonUtils.showToast(medicals.getMessage());
                        }
                    }

                    break;
            }
        }
    };
    /**
     * 根据科室加载医生信息
     */
    private Handler handler = new Handler() {
        // Doctor replies: the doctor choice resets to "-1" for any 2002 reply, while the list and
        // tab label change only when parsing succeeds.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:
                    //业务处理
                    currentDoctor_id = "-1";
                    hospitalDoctor = ParserUtils.parserHospitalDoctor(msg.obj.toString());
                    if (hospitalDoctor != null) {
                        doctors = hospitalDoctor.getList();
                        cb_doctor.setText("医生");
                    }
                    break;
            }
        }
    };
    //头部点击显示报告单类型的数据加载处理
    private Handler handler5 = new Handler() {
        // Report-type reply: the first type becomes current and its unfiltered list is loaded. An
        // empty or unparsed list leaves the screen without rows, and 2003 shows a load-failure
        // toast.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2002:
                    //业务处理
                    Log.i("test", msg.obj.toString());
                    reportTypes = ParserUtils.paserReportType(msg.obj.toString());
                    if (reportTypes != null && reportTypes.size() > 0) {
                        currentCaseType = reportTypes.get(0).getM_id();//默认选中第一个加载数据
                        cb_case_type.setText(reportTypes.get(0).getName());
                        loadRportListData(false);
                    }
                    break;
                case 2003:
                    CommonUtils.showToast("加载数据失败");
                    break;
            }
        }
    };
    //点击item后打开报告单页面
    private Handler handler3 = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Opens the report page only when the state is 10001 and the HTML path is non-empty;
            // other replies do nothing.
            switch (msg.what) {
                case 2002:
                    //业务处理
                    mHtmlER = ParserUtils.parserHtmlER(msg.obj.toString());
                    if (mHtmlER != null && "10001".equals(mHtmlER.getState())) {
                        if (!TextUtils.isEmpty(mHtmlER.getHtml_path())) {
                            Intent intent = new Intent(CaseHistoryActivity.this, ReportWebActivity.class);
                            intent.putExtra("html_path", mHtmlER.getHtml_path());
                            startActivity(intent);
                        }
                    }
                    break;
            }
        }
    };

}
