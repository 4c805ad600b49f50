package kd.bos.devportal.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.devportal.upgrade.entity.DeployResultEnum;
import kd.bos.devportal.upgrade.entity.DeployResultInfo;
import kd.bos.devportal.upgrade.factory.ConfDeployServiceFactory;

/** Deploy results and the factory of the configuration deploy services. */
class DeployServicesTest {

    @Test
    void resultFollowsTheLastMessageAndResultsSortBySequence() {
        DeployResultInfo info = new DeployResultInfo("a.zip");
        info.addWarnMsg("old column kept");
        assertEquals("warn", info.getResult());
        assertEquals("成功(有警告)", DeployResultEnum.WARN.getDesc());
        info.addErrorMsg("table missing");
        assertEquals("fail", info.getResult());
        assertEquals(List.of("table missing\r\n"), info.getErrorMsgList());

        List<DeployResultInfo> list = new ArrayList<>();
        for (int seq : new int[] {3, 1, 2}) {
            DeployResultInfo r = new DeployResultInfo("f" + seq);
            r.setSeq(seq);
            list.add(r);
        }
        Collections.sort(list);
        assertEquals("f1", list.get(0).getFileName());
    }

    @Test
    void anUnknownServiceNameFailsWithTheAppName() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ConfDeployServiceFactory.getService("MenuDataDeployService"));
        assertEquals("MenuDataDeployService对应的服务实现在devportal未找到", e.getMessage());
    }
}
