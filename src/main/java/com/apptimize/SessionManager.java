package com.apptimize;

// Keeps the open dashboard session: it captures the screen when the dashboard activates the device,
// until the dashboard closes the session.
class SessionManager implements Runnable {
    private Session session;

    SessionManager() {
        // Registers in the constructor, so each instance stays a listener. run captures only while
        // a session is open.
        ActivationNotifier.addListener(this);
    }

    synchronized void openSession(Session session) {
        this.session = session;
    }

    synchronized Session getSession() {
        return session;
    }

    synchronized void closeSession() {
        session = null;
    }

    @Override
    public void run() {
        // The session is read once under the lock, so a concurrent closeSession cannot null it
        // between the check and the call.
        Session current = getSession();
        if (current != null) {
            current.capture();
        }
    }
}
