/*
 * Sends a connectivity problem report through ServerRepository and exposes the progress as
 * LiveData: submitting, reportSent and an error message. The view model passes itself as the
 * completion callback, so onComplete and onError are the two ways a submission ends.
 */
package com.ixmevo.eyesup.viewmodels;

import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

import com.ixmevo.eyesup.callbacks.Callbacks;
import com.ixmevo.eyesup.callbacks.ServerRepository;
import com.ixmevo.eyesup.livedata.SingleLiveEvent;

import kotlin.jvm.internal.Intrinsics;

public final class ReportProblemViewModel extends ViewModel implements Callbacks.CompletionCallback {
    private SingleLiveEvent<Boolean> submitting = new SingleLiveEvent();
    private SingleLiveEvent<Boolean> reportSent = new SingleLiveEvent();
    private MutableLiveData<String> errorMessage = new MutableLiveData();

    /**
     * Both flags start false so observers see a defined state before any submission.
     */
    public ReportProblemViewModel() {
        this.submitting.setValue(Boolean.valueOf(false));
        this.reportSent.setValue(Boolean.valueOf(false));
    }

    @Override
    public void onComplete() {
        // Only reportSent changes on success; submitting stays true.
        this.reportSent.setValue(Boolean.valueOf(true));
    }

    @Override
    public void onError(String message) {
        this.submitting.setValue(Boolean.valueOf(false));
        this.errorMessage.setValue(message);
    }

    public final void submitReport(String report, String connection) {
        Intrinsics.checkParameterIsNotNull(report, "report");
        Intrinsics.checkParameterIsNotNull(connection, "connection");
        // submitting is raised before the request starts, so it is already true when either
        // callback fires.
        this.submitting.setValue(Boolean.valueOf(true));
        ServerRepository.INSTANCE.reportConnectivity(report, connection, this);
    }

    public final SingleLiveEvent<Boolean> getSubmitting() {
        return this.submitting;
    }

    public final SingleLiveEvent<Boolean> getReportSent() {
        return this.reportSent;
    }

    public final MutableLiveData<String> getErrorMessage() {
        return this.errorMessage;
    }
}
