/*
 * Holds one mail's sender, subject and thread id so the listener service can post the alert later
 * as a Runnable.
 */
package unnamed;

import app.alrora.korr.CallListenerService;

/**
 * Posts the new-mail notification for a mail the relay listener saw.
 */
public final class MailNotificationRunnable implements Runnable {
    public final CallListenerService service;
    public final String from;
    public final String subject;
    public final String thread;

    public MailNotificationRunnable(CallListenerService service, String from, String subject, String thread) {
        this.service = service;
        this.from = from;
        this.subject = subject;
        this.thread = thread;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // MailNotifier.show uses the service only for its application context, and shows default
        // texts for a blank sender or subject.
        MailNotifier.show(this.service, this.from, this.subject, this.thread);
    }
}
