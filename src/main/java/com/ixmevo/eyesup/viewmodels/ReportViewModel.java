/*
 * Loads the list of report reasons for one kind of target and sends a report against that target,
 * publishing progress and outcome through LiveData. Callers set reportType and reportTarget first,
 * since both loadOptions and submitReport read them. Report options come from ReportRepository,
 * first from its cache and then from an RxJava fetch on the io scheduler whose items are added one
 * by one to the current list on the main thread. Between register and unregister the view model
 * also listens on EventBus: a TelemetryTag event triggers a fresh fetch, and a disabled
 * TelemetryFlag marks socketConnected false.
 */
package com.ixmevo.eyesup.viewmodels;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.MutableLiveData;

import com.ixmevo.eyesup.EyesUpApplication;
import com.ixmevo.eyesup.R;
import com.ixmevo.eyesup.callbacks.ReportRepository;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;
import com.ixmevo.eyesup.events.socket.TelemetryFlag;
import com.ixmevo.eyesup.events.socket.TelemetryTag;
import com.ixmevo.eyesup.models.data.ReportOption;
import com.ixmevo.eyesup.models.repository.response.BaseResponse;

import io.reactivex.Observer;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class ReportViewModel extends AndroidViewModel {
    /**
     * Filled by the application's dependency component in the constructor; every use checks it and
     * throws Kotlin's uninitialized-property exception if it is still null.
     */
    public ReportRepository reportRepo;
    /**
     * Starts true and turns false once a report submission starts.
     */
    private boolean idle;
    private MutableLiveData<String> errorMessage;
    private MutableLiveData<List<ReportOption>> reportOptions;
    private SingleLiveEvent<Boolean> loading;
    /**
     * Counts option-fetch retries: onError refetches only while it is 0 and then raises it, so a
     * second failure ends loading.
     */
    private int page;
    private String reportTarget;
    private SingleLiveEvent<Boolean> reportSent;
    /**
     * Selects the repository call in submitReport: 0 calls reportUser, 1 reportPost, 2
     * reportComment, 3 reportMessage; it also keys the option cache and the option fetch.
     */
    private int reportType;
    private SingleLiveEvent<Boolean> socketConnected;

    public ReportViewModel(Application application) {
        super(application);
        Intrinsics.checkParameterIsNotNull(application, "app");
        this.loading = new SingleLiveEvent();
        this.reportSent = new SingleLiveEvent();
        this.errorMessage = new MutableLiveData();
        this.reportOptions = new MutableLiveData();
        this.socketConnected = new SingleLiveEvent();
        this.reportTarget = "";
        this.idle = true;
        // The cast requires the Application to be EyesUpApplication; injection must happen here
        // before loadOptions or submitReport touch reportRepo.
        EyesUpApplication eyesUpApplication = (EyesUpApplication) application;
        eyesUpApplication.getComponent().inject(this);
        this.loading.setValue(Boolean.valueOf(true));
        this.reportSent.setValue(Boolean.valueOf(false));
    }

    private final io.reactivex.observers.DisposableObserver<ReportOption> createOptionsObserver() {
        return new io.reactivex.observers.DisposableObserver<ReportOption>() {
            @Override
            public void onComplete() {
                ReportViewModel.this.getLoading().setValue(Boolean.valueOf(false));
                // The items were added to the list in place, which LiveData does not notice, so
                // the same list is posted again to notify observers.
                ReportViewModel.this.getReportOptions().postValue(ReportViewModel.this.getReportOptions().getValue());
            }

            @Override
            public void onNext(ReportOption item) {
                Intrinsics.checkParameterIsNotNull(item, "item");
                // If reportOptions holds no list yet, the item is dropped.
                List<ReportOption> list = ReportViewModel.this.getReportOptions().getValue();
                if (list != null) {
                    list.add(item);
                }
            }

            @Override
            public void onError(Throwable e) {
                Intrinsics.checkParameterIsNotNull(e, "e");
                e.printStackTrace();
                // Retry once before giving up
                if (ReportViewModel.this.getPage() == 0) {
                    ReportViewModel.this.loadOptions();
                    ReportViewModel.this.setPage(ReportViewModel.this.getPage() + 1);
                } else {
                    // Reached once page is 1 or more: the first failure refetched and set page to
                    // 1, the second lands here, clears loading and posts a null list.
                    ReportViewModel.this.getLoading().setValue(Boolean.valueOf(false));
                    ReportViewModel.this.getReportOptions().postValue((List<ReportOption>) null);
                }
            }
        };
    }

    /**
     * Observer for a report submission: the response body is ignored and only completion or error
     * matters.
     */
    private final io.reactivex.observers.DisposableObserver<BaseResponse> createReportObserver() {
        return new io.reactivex.observers.DisposableObserver<BaseResponse>() {
            @Override
            public void onComplete() {
                ReportViewModel.this.getLoading().setValue(Boolean.valueOf(false));
                // Posted rather than set, so the true value reaches observers on a later
                // main-thread pass after loading is already false.
                ReportViewModel.this.getReportSent().postValue(Boolean.valueOf(true));
            }

            @Override
            public void onNext(BaseResponse item) {
                Intrinsics.checkParameterIsNotNull(item, "item");
            }

            @Override
            public void onError(Throwable e) {
                Intrinsics.checkParameterIsNotNull(e, "e");
                e.printStackTrace();
                ReportViewModel.this.getLoading().setValue(Boolean.valueOf(false));
                // The server's 400 answer is shown as already reported and marks reportSent false.
                // Any other error gets the generic send-error text and leaves reportSent untouched.
                if (e instanceof retrofit2.HttpException && ((retrofit2.HttpException) e).code() == 400) {
                    ReportViewModel.this.getErrorMessage()
                            .setValue(((EyesUpApplication) ReportViewModel.this.getApplication()).getString(R.string.already_reported));
                    ReportViewModel.this.getReportSent().postValue(Boolean.valueOf(false));
                } else {
                    ReportViewModel.this.getErrorMessage()
                            .setValue(((EyesUpApplication) ReportViewModel.this.getApplication()).getString(R.string.error_send_report));
                }
            }
        };
    }

    public final void setReportType(int reportType) {
        this.reportType = reportType;
    }

    public final void setReportTarget(String reportTarget) {
        Intrinsics.checkParameterIsNotNull(reportTarget, "<set-?>");
        this.reportTarget = reportTarget;
    }

    /**
     * reportId and connection are passed unchanged to the repository call chosen by reportType,
     * against the reportTarget set earlier. Loading is raised and idle cleared before branching,
     * and a type outside 0 to 3 returns before any request is made.
     */
    public final void submitReport(String reportId, String connection) {
        Intrinsics.checkParameterIsNotNull(reportId, "reportId");
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        this.loading.setValue(Boolean.valueOf(true));
        this.idle = false;
        io.reactivex.Observable<BaseResponse> reportPost;
        if (this.reportType == 0) {
            ReportRepository reportRepository = this.reportRepo;
            if (reportRepository == null) {
                Intrinsics.throwUninitializedPropertyAccessException("reportRepo");
            }
            reportPost = reportRepository.reportUser(this.reportTarget, reportId, connection);
        } else if (this.reportType == 1) {
            ReportRepository reportRepository = this.reportRepo;
            if (reportRepository == null) {
                Intrinsics.throwUninitializedPropertyAccessException("reportRepo");
            }
            reportPost = reportRepository.reportPost(this.reportTarget, reportId, connection);
        } else if (this.reportType == 2) {
            ReportRepository reportRepository = this.reportRepo;
            if (reportRepository == null) {
                Intrinsics.throwUninitializedPropertyAccessException("reportRepo");
            }
            reportPost = reportRepository.reportComment(this.reportTarget, reportId, connection);
        } else if (this.reportType == 3) {
            ReportRepository reportRepository = this.reportRepo;
            if (reportRepository == null) {
                Intrinsics.throwUninitializedPropertyAccessException("reportRepo");
            }
            reportPost = reportRepository.reportMessage(this.reportTarget, reportId, connection);
        } else {
            return;
        }
        // Work runs on the io scheduler and results come back on the main thread, where the
        // observer calls setValue.
        reportPost.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribeWith((Observer) createReportObserver());
    }

    public final void setPage(int page) {
        this.page = page;
    }

    public final SingleLiveEvent<Boolean> getLoading() {
        return this.loading;
    }

    public final SingleLiveEvent<Boolean> getReportSent() {
        return this.reportSent;
    }

    public final MutableLiveData<String> getErrorMessage() {
        return this.errorMessage;
    }

    public final MutableLiveData<List<ReportOption>> getReportOptions() {
        return this.reportOptions;
    }

    public final SingleLiveEvent<Boolean> getSocketConnected() {
        return this.socketConnected;
    }

    public final boolean getIdle() {
        return this.idle;
    }

    public final int getPage() {
        return this.page;
    }

    public final void loadOptions() {
        ReportRepository reportRepository = this.reportRepo;
        if (reportRepository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportRepo");
        }
        List<ReportOption> cachedReportOptions = reportRepository.getCachedReportOptions(this.reportType);
        this.loading.setValue(Boolean.valueOf(true));
        // A non-empty cache is shown at once as a mutable copy with loading cleared; a null or
        // empty cache leaves loading true until the fetch ends.
        if (!(cachedReportOptions == null || cachedReportOptions.isEmpty())) {
            this.reportOptions.setValue(CollectionsKt.toMutableList(cachedReportOptions));
            this.loading.setValue(Boolean.valueOf(false));
        }
        // The network fetch runs even after a cache hit. The empty list is posted, so it becomes
        // the value on a later main-thread pass, and the options observer's onNext appends fetched
        // items to whatever list reportOptions then holds.
        this.reportOptions.postValue(new ArrayList());
        reportRepository = this.reportRepo;
        if (reportRepository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportRepo");
        }
        reportRepository.fetchReportOptions(this.reportType).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith((Observer) createOptionsObserver());
    }

    /**
     * Must be called for the two Subscribe handlers below to receive events; each call should be
     * paired with unregister.
     */
    public final void register() {
        EventBus.getDefault().register(this);
    }

    public final void unregister() {
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyConnected(TelemetryTag telemetryTag) {
        Intrinsics.checkParameterIsNotNull(telemetryTag, "event");
        this.socketConnected.postValue(Boolean.valueOf(true));
        this.loading.setValue(Boolean.valueOf(true));
        this.reportOptions.postValue(new ArrayList());
        ReportRepository reportRepository = this.reportRepo;
        if (reportRepository == null) {
            Intrinsics.throwUninitializedPropertyAccessException("reportRepo");
        }
        reportRepository.fetchReportOptions(this.reportType).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith((Observer) createOptionsObserver());
    }

    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public final void onSocketCompletelyDisconnected(TelemetryFlag telemetryFlag) {
        Intrinsics.checkParameterIsNotNull(telemetryFlag, "event");
        // Only a flag whose isEnabled is false marks the socket disconnected; an enabled flag is
        // ignored.
        if (!telemetryFlag.isEnabled()) {
            this.socketConnected.postValue(Boolean.valueOf(false));
        }
    }
}
