/*
 * Checks that InitManager.init2 answers through its listener. A full set of product key, device
 * name, device secret and product secret yields onInitDone with a DeviceInfo named after the
 * device. An empty device secret yields onError whose message names deviceSecret.
 */
package app.iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.aliyun.alink.dm.api.DeviceInfo;
import com.aliyun.alink.linksdk.tools.AError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InitManagerTest {
    @Test
    public void init2AnswersInitDoneForACompleteTripleAndErrorForAMissingSecret() {
        List<Object> answers = new ArrayList<>();
        ConnectListener listener = new ConnectListener() {
            @Override
            public void onError(AError error) {
                answers.add(error);
            }

            @Override
            public void onInitDone(Object data) {
                answers.add(data);
            }
        };
        InitManager.init2(RuntimeEnvironment.getApplication(), "pk", "dev", "secret", "psecret", listener);
        InitManager.init2(RuntimeEnvironment.getApplication(), "pk", "dev", "", "psecret", listener);
        // Both answers must already be in the list when init2 returns, since nothing here runs a
        // looper or waits.
        assertEquals(2, answers.size());
        assertEquals("dev", ((DeviceInfo) answers.get(0)).deviceName);
        assertTrue(((AError) answers.get(1)).getMsg().contains("deviceSecret"));
    }
}
