/*
 * Wraps one of three WebAppInterface static calls, chosen by kind, as a Runnable so it can be run
 * later. Each call gets the stored interface and integer value unchanged.
 */
package unnamed;

import com.zaldeno.core.webapp.WebAppInterface;

public final class WebAppTask implements Runnable {

    public final int kind;

    public final WebAppInterface webApp;
    public final int value;

    /**
     * The constructor takes kind last, after the interface and value.
     */
    public WebAppTask(WebAppInterface webAppInterface, int value, int kind) {
        this.kind = kind;
        this.webApp = webAppInterface;
        this.value = value;
    }

    @Override
    public final void run() {

        switch (this.kind) {
            case 0:
                WebAppInterface.updateStatus(webApp, value);
                break;
            case 1:
                WebAppInterface.refreshContent(webApp, value);
                break;
            // Any kind other than 0 or 1, negatives included, clears state.
            default:
                WebAppInterface.clearState(webApp, value);
                break;
        }
    }
}
