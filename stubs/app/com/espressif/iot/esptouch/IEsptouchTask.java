// Replacement for ESP-Touch's smart-config task type (the library is served nowhere here).
package com.espressif.iot.esptouch;

import java.util.List;

public interface IEsptouchTask {
    void setEsptouchListener(IEsptouchListener listener);

    List<IEsptouchResult> executeForResults(int expectTaskResultCount);

    void interrupt();
}
