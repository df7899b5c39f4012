/*
 * Lists the employees returned for the stored AMID and the given registration QR code. The user
 * can filter them by name, open face registration for one, or remove a registered face. getEmpList
 * sends the list query, and OnDBResult stores the result in employeeList, which both the inner
 * adapter and findSearchCount read row by row. A Timer debounces search; after it fires, the
 * adapter is rebound and each row shows or hides itself in populateView, using the same name match
 * that findSearchCount counts. Returning from face registration and confirming a de-registration
 * both reload the list.
 */
package com.valtavel.trackhr.face;

import Services.ApiService;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hextools.Api.ColumnWiseResultHashMap;
import com.valtavel.hextools.Api.SQLQueryResult;
import com.valtavel.hextools.Api.SqlString;
import com.valtavel.hextools.Information.Information;
import com.valtavel.hextools.Widgets.HexAlertDialog;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import alrolia.PhotoInformation;

public class UsersListActivity extends AppCompatActivity implements ApiService.Listener {
    /**
     * Also used as the request code when starting FaceRegistrationActivity, so returning from it
     * reloads the list in onActivityResult.
     */
    int REQUEST_EMP_GETLIST = Information.getUniqueID();
    int REQUEST_EMP_DEREGISTER = Information.getUniqueID();
    ApiService hexApiService;
    ImageView back;
    RecyclerView recyclerView;
    SwipeRefreshLayout refresh;
    /**
     * Latest successful list result. It is null until the first reply arrives and is replaced
     * wholesale on each reload.
     */
    ColumnWiseResultHashMap employeeList;
    EmployeeListViewAdapter adapter;
    SearchView searchView;
    /**
     * Pending debounce timer, replaced on every text change.
     */
    Timer searchTimer;
    TextView noRecordsTxt;
    /**
     * QR code passed in by the caller. It is sent with every list, de-register and registration
     * request.
     */
    String userQRCode;
    int deRegisterPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users_list);

        recyclerView = findViewById(R.id.recycler_view);
        refresh = findViewById(R.id.refresh);
        back = findViewById(R.id.backbtn);
        searchView = findViewById(R.id.searchView);
        noRecordsTxt = findViewById(R.id.noRecordsTxt);
        noRecordsTxt.setVisibility(View.GONE);

        hexApiService = new ApiService(this, this);

        // Without the QRCode extra the screen closes. The return keeps listeners from being wired
        // and stops the first query from being sent.
        userQRCode = getIntent().getStringExtra("QRCode");
        if (userQRCode == null) {
            finish();
            return;
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getEmpList();
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Cancels any pending filter, so a burst of keystrokes less than 200 ms apart
                // triggers only one filter pass.
                if (searchTimer != null) {
                    searchTimer.cancel();
                    searchTimer = null;
                }
                // Debounce: filter only after typing pauses for 200 ms
                searchTimer = new Timer();
                searchTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The TimerTask runs on the Timer's own thread, so view updates are posted
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Rebinding every row makes populateView reapply the filter. The
                                // count only drives the empty-list text; for example, it is 0 when
                                // no name matches or when no list has loaded yet.
                                int count = findSearchCount();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                                if (count == 0) {
                                    noRecordsTxt.setVisibility(View.VISIBLE);
                                } else {
                                    noRecordsTxt.setVisibility(View.GONE);
                                }
                            }
                        });
                    }
                }, 200);
                return false;
            }
        });
        getEmpList();
    }

    /**
     * Shows the refresh spinner and hides the empty text, then sends the list procedure with the
     * stored AMID and userQRCode. OnDBResult handles the reply under REQUEST_EMP_GETLIST. It is
     * called on create, on swipe, after face registration and after a confirmed de-registration.
     */
    public void getEmpList() {
        refresh.setRefreshing(true);
        noRecordsTxt.setVisibility(View.GONE);
        String Sql = SqlString.format("HRFacePlugin_Droid_Proc_Users_GetList  @AMID='%s',@UserQRCode='%s'", UserInformation.getAMID(getApplicationContext()), userQRCode);
        hexApiService.getApi().execSql(Sql, REQUEST_EMP_GETLIST, "", "");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, so even a cancelled registration screen reloads the
        // list.
        if (requestCode == REQUEST_EMP_GETLIST) {
            getEmpList();
        }
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int calledKey, SQLQueryResult sqr, String strQueriedName, String additionalData) {
        // The spinner stops for every list reply. A failed call shows nothing else.
        if (calledKey == REQUEST_EMP_GETLIST) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh.setRefreshing(false);
                }
            });
            if (sqr.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (columnWiseResultHashMap.getCommand()) {
                            // employeeList is set before the adapter is first created, so
                            // getItemCount never reads it while null. Later replies reuse the
                            // adapter and just rebind it.
                            employeeList = columnWiseResultHashMap;
                            if (adapter == null) {
                                adapter = new EmployeeListViewAdapter(UsersListActivity.this);
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.adapternotifyDataSetChanged();
                            }
                        } else {
                            // A rejected list query shows the server's HTML message and closes the
                            // screen on Ok.
                            new HexAlertDialog().getBuilder(UsersListActivity.this)
                                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    }).setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("asd"))).show();
                        }
                    }
                });
            }
        } else if (calledKey == REQUEST_EMP_DEREGISTER) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The result dialog appears only when the call succeeded, and it cannot be
                    // cancelled. Its OK reloads the list only if getCommand reports success.
                    if (sqr.getErrorCode().get() == 0) {
                        new HexAlertDialog()
                                .getBuilder(UsersListActivity.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (columnWiseResultHashMap.getCommand()) {
                                            getEmpList();
                                        }
                                    }
                                }).setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("asd"))).setCancelable(false).show();
                    }
                }
            });
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultHashMap, int requestCode, SQLQueryResult sqr, String queries, String additionalData) {

    }

    /**
     * Binds one list row per row of the outer employeeList. It holds no data of its own, so any
     * change to employeeList needs a notify call before it shows.
     */
    public class EmployeeListViewAdapter extends RecyclerView.Adapter<EmployeeListViewAdapter.ViewHolder> {
        private Context context;

        public EmployeeListViewAdapter(Context context) {
            this.context = context;
        }

        @Override
        public EmployeeListViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(context);
            View v = inflater.inflate(R.layout.user_list_tile_v2, parent, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final EmployeeListViewAdapter.ViewHolder holder, final int position) {
            holder.populateView(position);
        }

        @Override
        public int getItemCount() {
            return employeeList.getRowCount();
        }

        public void adapternotifyDataSetChanged() {
            this.notifyDataSetChanged();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView employee_name, employee_id;
            ImageView face_register;
            /**
             * Row index that populateView sets and getData reads, so getData targets the row last
             * bound to this holder.
             */
            int pos;

            public ViewHolder(View view) {
                super(view);
                employee_name = view.findViewById(R.id.empName);
                employee_id = view.findViewById(R.id.username);
                face_register = view.findViewById(R.id.face_register);
            }

            public String getData(String key) {
                return employeeList.getColumnValue(key, pos);
            }

            public void populateView(final int pos) {
                this.pos = pos;
                employee_name.setText(getData("firstname") + " " + getData("lastname"));
                employee_id.setText(getData("username"));
                face_register.setImageResource(R.drawable.faceid);
                boolean isFaceNotRegistered = false;
                // An frregistered value of "0" means no face is registered: the icon turns gray
                // and a long press offers no removal. Any other value tints the icon blue.
                if (employeeList.getColumnValue("frregistered", pos).equalsIgnoreCase("0")) {
                    isFaceNotRegistered = true;
                    face_register.setColorFilter(context.getResources().getColor(R.color.gray));
                } else {
                    face_register.setColorFilter(context.getResources().getColor(R.color.Blue));
                }

                ImageView userTypeIcon = itemView.findViewById(R.id.userTypeIcon);
                ImageView empImage = itemView.findViewById(R.id.empImg);
                PhotoInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImage, -1);
                // EmpType "-1" hides the type icon, "1" shows the app-user icon, and any other
                // value shows the am icon.
                if (employeeList.getColumnValue("EmpType", pos).equalsIgnoreCase("-1")) {
                    userTypeIcon.setVisibility(View.GONE);
                } else {
                    userTypeIcon.setVisibility(View.VISIBLE);
                    if (employeeList.getColumnValue("EmpType", pos).equalsIgnoreCase("1")) {
                        userTypeIcon.setImageResource(R.drawable.app_user_icon);
                    } else {
                        userTypeIcon.setImageResource(R.drawable.am_icon);
                    }

                }
                final boolean finalIsFaceNotRegistered = isFaceNotRegistered;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(itemView.getContext(), FaceRegistrationActivity.class);
                        // The row is copied with copyRowToBlank, and the activity is started with
                        // REQUEST_EMP_GETLIST so the list refreshes on return.
                        intent.putExtra("data", employeeList.copyRowToBlank(pos));
                        intent.putExtra("UserQRCode", userQRCode);
                        startActivityForResult(intent, REQUEST_EMP_GETLIST);
                    }
                });
                itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!finalIsFaceNotRegistered) {
                            new HexAlertDialog()
                                    .getBuilder(context)
                                    .setTitle("De-register Face").setMessage("Are you sure you want to remove face ID?")
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deRegisterFace(pos);
                                        }
                                    }).setNegativeButton("NO", null).create().show();
                        } else {
                            new HexAlertDialog()
                                    .getBuilder(context)
                                    .setTitle("No face Registered").setMessage("No face registered for this Employee.")
                                    .setPositiveButton("Ok", null).create().show();
                        }
                        // Returning true consumes the long press, so the click listener does not
                        // also open registration.
                        return true;
                    }
                });


                // Rows not matching the search query are collapsed instead of removed
                String name = employeeList.getColumnValue("firstname", pos) + " " + employeeList.getColumnValue("lastname", pos);
                // Matching is case-insensitive and works both ways. For the name "Ann Lee", the
                // query "ann" matches because the name contains it, and "ann lee x" matches
                // because it contains the name. Hidden rows get height 1 and GONE, and visibility
                // changes only when it differs. Every bind evaluates this again because a recycled
                // view keeps the state of its last row.
                if (searchView.getQuery().length() == 0) {
                    if (itemView.getVisibility() == View.GONE) {
                        itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else if (name.toLowerCase().contains(searchView.getQuery().toString().toLowerCase()) == true || searchView.getQuery().toString().toLowerCase().contains(name.toLowerCase())) {
                    if (itemView.getVisibility() == View.GONE) {
                        itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        itemView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (itemView.getVisibility() == View.VISIBLE) {
                        itemView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, 1));
                        itemView.setVisibility(View.GONE);
                    }
                }

            }

            private void deRegisterFace(int pos) {
                // EmpID comes from getData, which reads the pos field rather than the parameter.
                // The reply arrives in OnDBResult under REQUEST_EMP_DEREGISTER.
                String Sql = SqlString.format("HRFacePlugin_Droid_Proc_RemoveFace_Submit @EmpID='%s', @UserQRCode='%s'", getData("EmpID"), userQRCode);
                hexApiService.getApi().execSql(Sql, REQUEST_EMP_DEREGISTER, "", "");
            }
        }
    }

    /**
     * Counts the rows that populateView would show, using the same two-way, case-insensitive name
     * match, so the two must change together. Returns 0 before any list has loaded.
     */
    public int findSearchCount() {
        int count = 0;
        if (employeeList == null) {
            return count;
        }
        for (int i = 0; i < employeeList.getRowCount(); i++) {
            String name = employeeList.getColumnValue("firstname", i) + " " + employeeList.getColumnValue("lastname", i);
            if (searchView.getQuery().length() == 0) {
                count++;
            } else if (name.toLowerCase().contains(searchView.getQuery().toString().toLowerCase()) == true || searchView.getQuery().toString().toLowerCase().contains(name.toLowerCase())) {
                count++;
            }
        }
        return count;
    }


}
