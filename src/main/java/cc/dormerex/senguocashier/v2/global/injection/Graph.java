/*
 * Injection entry point, implemented by the app component, that fills a
 * WeighingOrderPollingService's fields.
 */
package cc.dormerex.senguocashier.v2.global.injection;

import cc.dormerex.senguocashier.v2.service.WeighingOrderPollingService;

public interface Graph {

    void inject(WeighingOrderPollingService service);

}
