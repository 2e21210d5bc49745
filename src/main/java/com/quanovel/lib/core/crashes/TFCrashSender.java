/*
 * Passes each ACRA crash report to TestFlight.sendCrash, with the current time, the report's stack
 * trace and the class cut from that trace.
 */
package com.quanovel.lib.core.crashes;

import com.quanovel.lib.TestFlight;

import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;

/**
 * Hands ACRA's crash reports to the SDK. The exception's class is the start of the trace's first
 * line, e.g. "java.lang.IllegalStateException" of "java.lang.IllegalStateException: boom".
 */
public class TFCrashSender implements ReportSender {

    @Override
    public void send(CrashReportData report) {
        String trace = report.getProperty(ReportField.STACK_TRACE);
        // Cutting at the first colon or newline also works for a trace with no message; a missing
        // trace gives a null class.
        String crashClass = trace == null ? null : trace.split("[:\\n]", 2)[0].trim();
        TestFlight.sendCrash(System.currentTimeMillis(), trace, crashClass);
    }
}
