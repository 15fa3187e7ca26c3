/*
 * Lets the user pick a reason from a list and report a user, post, comment or message, identified
 * by intent extras. initViews sets the title from the report type and owner name. It then gives
 * ReportViewModel the target and type, loads options, registers the view model, attaches the
 * adapter and subscribes to the view model's LiveData. From then on the view model drives the UI:
 * the option list, loading and error panels, the socket indicator, error dialogs and closing the
 * screen with a result. Picking an option enables the toolbar Report button, and pressing it
 * submits the option id with the current network name. onDestroy unregisters the view model.
 */
package com.ixmevo.eyesup.screens.activities;

import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.arch.lifecycle.ViewModelProviders;
import android.arch.lifecycle.MutableLiveData;
import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.adapters.ReportOptionAdapter;
import com.ixmevo.eyesup.base.BaseActivity;
import com.ixmevo.eyesup.models.data.ReportOption;
import com.ixmevo.eyesup.network.NetworkUtils;
import com.ixmevo.eyesup.utils.format.ViewUtilsKt;
import com.ixmevo.eyesup.viewmodels.ReportViewModel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public final class ReportActivity extends BaseActivity implements View.OnClickListener, ReportOptionAdapter.OptionSelectedListener {
    /**
     * Holds no members; it only exists as a static instance.
     */
    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    /**
     * Set in initViews; reading it earlier through the accessor throws
     * UninitializedPropertyAccessException.
     */
    private ReportOptionAdapter adapter;
    /**
     * Obtained through ViewModelProviders, so the same instance is returned to this activity
     * across configuration changes.
     */
    private ReportViewModel viewModel;
    private HashMap viewCache;

    /**
     * Each observer is bound to this activity's lifecycle, so it receives values only while the
     * activity is started and is removed on destroy. It must run after initViews has set both
     * viewModel and adapter.
     */
    private final void observeViewModel() {
        ReportViewModel currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        MutableLiveData<List<ReportOption>> reportOptions = currentViewModel.getReportOptions();
        LifecycleOwner owner = (LifecycleOwner) this;
        Observer optionsObserver = (Observer) (new Observer<List<ReportOption>>() {
            @Override
            public final void onChanged(List<ReportOption> options) {
                // A null list is ignored. A new list replaces the adapter's options, and
                // notifyDataSetChanged redraws every row.
                if (options != null) {
                    ReportActivity.access$getAdapter$p(ReportActivity.this).setOptions(options);
                    ReportActivity.access$getAdapter$p(ReportActivity.this).notifyDataSetChanged();
                }

            }
        });
        reportOptions.observe(owner, optionsObserver);
        currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.getLoading().observe(owner, (Observer) (new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean loading) {
                // A null loading value changes nothing. While loading, only the animation shows;
                // both content and error are hidden.
                if (loading != null) {
                    Intrinsics.checkExpressionValueIsNotNull(loading, "it");
                    if (loading) {
                        LinearLayout animationLayout = (LinearLayout) ReportActivity.this.findCachedViewById(R.id.layoutAnimation);
                        Intrinsics.checkExpressionValueIsNotNull(animationLayout, "layoutAnimation");
                        ViewUtilsKt.show((View) animationLayout);
                        NestedScrollView contentContainer = (NestedScrollView) ReportActivity.this.findCachedViewById(R.id.contentContainer);
                        Intrinsics.checkExpressionValueIsNotNull(contentContainer, "contentContainer");
                        ViewUtilsKt.hide((View) contentContainer);
                        ConstraintLayout errorContainer = (ConstraintLayout) ReportActivity.this.findCachedViewById(R.id.errorContainer);
                        Intrinsics.checkExpressionValueIsNotNull(errorContainer, "errorContainer");
                        ViewUtilsKt.hide((View) errorContainer);
                    } else {
                        // When loading ends, the content shows only if the options list is
                        // non-null and has at least one entry. For example, a finished load with
                        // an empty list falls through to the error panel.
                        LinearLayout animationLayout = (LinearLayout) ReportActivity.this.findCachedViewById(R.id.layoutAnimation);
                        Intrinsics.checkExpressionValueIsNotNull(animationLayout, "layoutAnimation");
                        ViewUtilsKt.hide((View) animationLayout);
                        List options;
                        if (ReportActivity.access$getViewModel$p(ReportActivity.this).getReportOptions().getValue() != null) {
                            options = (List) ReportActivity.access$getViewModel$p(ReportActivity.this).getReportOptions().getValue();
                            if (options == null || !options.isEmpty()) {
                                NestedScrollView contentContainer = (NestedScrollView) ReportActivity.this.findCachedViewById(R.id.contentContainer);
                                Intrinsics.checkExpressionValueIsNotNull(contentContainer, "contentContainer");
                                ViewUtilsKt.show((View) contentContainer);
                                ConstraintLayout errorContainer = (ConstraintLayout) ReportActivity.this.findCachedViewById(R.id.errorContainer);
                                Intrinsics.checkExpressionValueIsNotNull(errorContainer, "errorContainer");
                                ViewUtilsKt.hide((View) errorContainer);
                                return;
                            }
                        }

                        NestedScrollView contentContainer = (NestedScrollView) ReportActivity.this.findCachedViewById(R.id.contentContainer);
                        Intrinsics.checkExpressionValueIsNotNull(contentContainer, "contentContainer");
                        ViewUtilsKt.hide((View) contentContainer);
                        ConstraintLayout errorContainer = (ConstraintLayout) ReportActivity.this.findCachedViewById(R.id.errorContainer);
                        Intrinsics.checkExpressionValueIsNotNull(errorContainer, "errorContainer");
                        ViewUtilsKt.show((View) errorContainer);
                    }

                }
            }
        }));
        currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.getReportSent().observe(owner, (Observer) (new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean sent) {
                // Only a true value counts as sent. Any other value closes the screen as
                // cancelled, but only once a report was submitted, so the view model's initial
                // false does not close the screen as it opens.
                if (Intrinsics.areEqual(sent, true)) {
                    // -1 is Activity.RESULT_OK, so the caller sees the report as sent; the 0 below
                    // is RESULT_CANCELED.
                    ReportActivity.this.setResult(-1);
                    ReportActivity.this.finish();
                } else if (!ReportActivity.access$getViewModel$p(ReportActivity.this).getIdle()) {
                    ReportActivity.this.setResult(0);
                    ReportActivity.this.finish();
                }

            }
        }));
        currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.getErrorMessage().observe(owner, (Observer) (new Observer<String>() {
            @Override
            public final void onChanged(String message) {
                CharSequence text = (CharSequence) message;
                boolean isEmpty;
                // Null and empty messages are treated the same and fall back to the generic
                // send-report error.
                if (text != null && text.length() != 0) {
                    isEmpty = false;
                } else {
                    isEmpty = true;
                }

                if (isEmpty) {
                    ReportActivity.this.setLevel(R.string.error_send_report);
                } else {
                    ReportActivity activity = ReportActivity.this;
                    // Always passes here, because a message of length one or more cannot be null.
                    if (message == null) {
                        Intrinsics.throwNpe();
                    }

                    Intrinsics.checkExpressionValueIsNotNull(message, "it!!");
                    activity.showError(message);
                }

            }
        }));
        currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.getSocketConnected().observe(owner, (Observer) (new Observer<Boolean>() {
            @Override
            public final void onChanged(Boolean connected) {
                // Only true shows connected; false or null both show the disconnected state.
                if (Intrinsics.areEqual(connected, true)) {
                    ReportActivity.this.showConnected((CoordinatorLayout) ReportActivity.this.findCachedViewById(R.id.coordinatorParent));
                } else {
                    ReportActivity.this.showDisconnected((CoordinatorLayout) ReportActivity.this.findCachedViewById(R.id.coordinatorParent));
                }

            }
        }));
    }

    /**
     * A null selection disables the Report button, so submitting is only possible with a chosen
     * option.
     */
    @Override
    public void onOptionSelected(ReportOption option) {
        TextView reportButton = (TextView) this.findCachedViewById(R.id.toolbarRightTextButton);
        Intrinsics.checkExpressionValueIsNotNull(reportButton, "toolbarRightTextButton");
        reportButton.setEnabled(option != null);
    }

    @Override
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * BaseActivity's onClick runs first for every click. Ids other than the two toolbar buttons
     * are ignored, since the switch has no default.
     */
    @Override
    public void onClick(View v) {
        Intrinsics.checkParameterIsNotNull(v, "v");
        super.onClick(v);
        switch(v.getId()) {
            case R.id.toolbarLeftButton:
                super.onBackPressed();
                break;
            case R.id.toolbarRightTextButton:
                ReportOptionAdapter currentAdapter = this.adapter;
                if (currentAdapter == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("reportAdapter");
                }

                ReportOption option = currentAdapter.getSelectedOption();
                // Without a selected option, pressing Report does nothing.
                if (option != null) {
                    // The current network name is sent with the report, alongside the option id.
                    String connection = NetworkUtils.getNetworkName((Context) this);
                    ReportViewModel currentViewModel = this.viewModel;
                    if (currentViewModel == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
                    }

                    String optionId = option.get_id();
                    Intrinsics.checkExpressionValueIsNotNull(connection, "connection");
                    currentViewModel.submitReport(optionId, connection);
                }
        }

    }

    /**
     * Everything else, including the view model setup, happens in initViews, after the layout
     * exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_report);
        this.initViews();
    }

    /**
     * Pairs with the register call in initViews.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        ReportViewModel currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.unregister();
    }

    public final void initViews() {
        // The error panel starts hidden; the loading observer decides later whether it shows.
        ConstraintLayout errorContainer = (ConstraintLayout) this.findCachedViewById(R.id.errorContainer);
        Intrinsics.checkExpressionValueIsNotNull(errorContainer, "errorContainer");
        ViewUtilsKt.hide((View) errorContainer);
        this.showTitleView();
        TextView reportButton = (TextView) this.findCachedViewById(R.id.toolbarRightTextButton);
        Intrinsics.checkExpressionValueIsNotNull(reportButton, "toolbarRightTextButton");
        reportButton.setText((CharSequence) this.getString(R.string.report));
        ((TextView) this.findCachedViewById(R.id.toolbarRightTextButton)).setTextColor(ContextCompat.getColorStateList((Context) this, R.color.text_button_selector));
        reportButton = (TextView) this.findCachedViewById(R.id.toolbarRightTextButton);
        Intrinsics.checkExpressionValueIsNotNull(reportButton, "toolbarRightTextButton");
        // Disabled until onOptionSelected receives a non-null option.
        reportButton.setEnabled(false);
        this.setToolbarLeftIcon(R.drawable.back_icon_selector);
        ((ImageButton) this.findCachedViewById(R.id.toolbarLeftButton)).setOnClickListener((View.OnClickListener) this);
        ((TextView) this.findCachedViewById(R.id.toolbarRightTextButton)).setOnClickListener((View.OnClickListener) this);
        // report_type defaults to 0, the user report, when the extra is missing. report_id must be
        // present, because the null check before setReportTarget throws otherwise.
        String toReportId = this.getIntent().getStringExtra("report_id");
        int reportType = this.getIntent().getIntExtra("report_type", 0);
        String ownerName = this.getIntent().getStringExtra("owner_name");
        TextView titleText;
        String pattern;
        String title;
        Object[] formatArgs;
        // owner names ending in 's' use the title variant without an added "'s"
        switch(reportType) {
            // A user report has one title form. Types 1 to 3 pick a variant by the owner name's
            // last character, and any other type leaves the title text as the layout set it. The
            // check is case-sensitive: "James" takes report_post_title for type 1, while "Anna" or
            // "JAMES" take report_post_s_title.
            case 0:
                titleText = (TextView) this.findCachedViewById(R.id.titleText);
                Intrinsics.checkExpressionValueIsNotNull(titleText, "titleText");
                pattern = this.getString(R.string.report_user_title);
                Intrinsics.checkExpressionValueIsNotNull(pattern, "getString(R.string.report_user_title)");
                formatArgs = new Object[]{ownerName};
                title = String.format(pattern, Arrays.copyOf(formatArgs, formatArgs.length));
                Intrinsics.checkExpressionValueIsNotNull(title, "java.lang.String.format(format, *args)");
                titleText.setText((CharSequence) title);
                break;
            case 1:
                if (ownerName.charAt(ownerName.length() - 1) == 's') {
                    titleText = (TextView) this.findCachedViewById(R.id.titleText);
                    Intrinsics.checkExpressionValueIsNotNull(titleText, "titleText");
                    pattern = this.getString(R.string.report_post_title);
                    Intrinsics.checkExpressionValueIsNotNull(pattern, "getString(R.string.report_post_title)");
                    formatArgs = new Object[]{ownerName};
                    title = String.format(pattern, Arrays.copyOf(formatArgs, formatArgs.length));
                    Intrinsics.checkExpressionValueIsNotNull(title, "java.lang.String.format(format, *args)");
                    titleText.setText((CharSequence) title);
                } else {
                    titleText = (TextView) this.findCachedViewById(R.id.titleText);
                    Intrinsics.checkExpressionValueIsNotNull(titleText, "titleText");
                    pattern = this.getString(R.string.report_post_s_title);
                    Intrinsics.checkExpressionValueIsNotNull(pattern, "getString(R.string.report_post_s_title)");
                    formatArgs = new Object[]{ownerName};
                    title = String.format(pattern, Arrays.copyOf(formatArgs, formatArgs.length));
                    Intrinsics.checkExpressionValueIsNotNull(title, "java.lang.String.format(format, *args)");
                    titleText.setText((CharSequence) title);
                }
                break;
            case 2:
                if (ownerName.charAt(ownerName.length() - 1) == 's') {
                    titleText = (TextView) this.findCachedViewById(R.id.titleText);
                    Intrinsics.checkExpressionValueIsNotNull(titleText, "titleText");
                    pattern = this.getString(R.string.report_comment_title);
                    Intrinsics.checkExpressionValueIsNotNull(pattern, "getString(R.string.report_comment_title)");
                    formatArgs = new Object[]{ownerName};
                    title = String.format(pattern, Arrays.copyOf(formatArgs, formatArgs.length));
                    Intrinsics.checkExpressionValueIsNotNull(title, "java.lang.String.format(format, *args)");
                    titleText.setText((CharSequence) title);
                } else {
                    titleText = (TextView) this.findCachedViewById(R.id.titleText);
                    Intrinsics.checkExpressionValueIsNotNull(titleText, "titleText");
                    pattern = this.getString(R.string.report_comment_s_title);
                    Intrinsics.checkExpressionValueIsNotNull(pattern, "getString(R.string.report_comment_s_title)");
                    formatArgs = new Object[]{ownerName};
                    title = String.format(pattern, Arrays.copyOf(formatArgs, formatArgs.length));
                    Intrinsics.checkExpressionValueIsNotNull(title, "java.lang.String.format(format, *args)");
                    titleText.setText((CharSequence) title);
                }
                break;
            case 3:
                if (ownerName.charAt(ownerName.length() - 1) == 's') {
                    titleText = (TextView) this.findCachedViewById(R.id.titleText);
                    Intrinsics.checkExpressionValueIsNotNull(titleText, "titleText");
                    pattern = this.getString(R.string.report_message_title);
                    Intrinsics.checkExpressionValueIsNotNull(pattern, "getString(R.string.report_message_title)");
                    formatArgs = new Object[]{ownerName};
                    title = String.format(pattern, Arrays.copyOf(formatArgs, formatArgs.length));
                    Intrinsics.checkExpressionValueIsNotNull(title, "java.lang.String.format(format, *args)");
                    titleText.setText((CharSequence) title);
                } else {
                    titleText = (TextView) this.findCachedViewById(R.id.titleText);
                    Intrinsics.checkExpressionValueIsNotNull(titleText, "titleText");
                    pattern = this.getString(R.string.report_message_s_title);
                    Intrinsics.checkExpressionValueIsNotNull(pattern, "getString(R.string.report_message_s_title)");
                    formatArgs = new Object[]{ownerName};
                    title = String.format(pattern, Arrays.copyOf(formatArgs, formatArgs.length));
                    Intrinsics.checkExpressionValueIsNotNull(title, "java.lang.String.format(format, *args)");
                    titleText.setText((CharSequence) title);
                }
        }

        // The view model is set up before the adapter. Its order is target, then type, then
        // loadOptions, then register.
        ViewModel providedViewModel = ViewModelProviders.of((FragmentActivity) this).get(ReportViewModel.class);
        Intrinsics.checkExpressionValueIsNotNull(providedViewModel, "ViewModelProviders.of(th\u2026ortViewModel::class.java)");
        this.viewModel = (ReportViewModel) providedViewModel;
        ReportViewModel currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        Intrinsics.checkExpressionValueIsNotNull(toReportId, "toReportId");
        currentViewModel.setReportTarget(toReportId);
        currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.setReportType(reportType);
        currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.loadOptions();
        currentViewModel = this.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        currentViewModel.register();
        // The adapter and layout manager are attached before observeViewModel, because the options
        // observer writes into the adapter.
        this.adapter = new ReportOptionAdapter((Context) this, (ReportOptionAdapter.OptionSelectedListener) this);
        RecyclerView recycler = (RecyclerView) this.findCachedViewById(R.id.recycler);
        Intrinsics.checkExpressionValueIsNotNull(recycler, "recycler");
        recycler.setAdapter((RecyclerView.Adapter) this.adapter);
        recycler = (RecyclerView) this.findCachedViewById(R.id.recycler);
        Intrinsics.checkExpressionValueIsNotNull(recycler, "recycler");
        recycler.setLayoutManager((RecyclerView.LayoutManager) (new LinearLayoutManager((Context) this)));
        this.observeViewModel();
    }

    /**
     * Static accessors for the observers. Each throws UninitializedPropertyAccessException if
     * initViews has not yet set the field.
     */
    public static final ReportOptionAdapter access$getAdapter$p(ReportActivity activity) {
        ReportOptionAdapter currentAdapter = activity.adapter;
        if (currentAdapter == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportAdapter");
        }

        return currentAdapter;
    }

    public static final ReportViewModel access$getViewModel$p(ReportActivity activity) {
        ReportViewModel currentViewModel = activity.viewModel;
        if (currentViewModel == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportViewModel");
        }

        return currentViewModel;
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Delegates to the private constructor; the marker argument is not used.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
