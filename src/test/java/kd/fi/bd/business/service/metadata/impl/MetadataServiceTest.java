/*
 * Parses deploy metadata from XML, edits chosen design metas by node path, then deploys and checks
 * which forms are rebuilt.
 */
package kd.fi.bd.business.service.metadata.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.fi.bd.business.BDGLServiceFactory;
import org.junit.jupiter.api.Test;

import host.Host;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.fi.bd.business.service.metadata.IMetadataService;
import kd.fi.bd.business.service.metadata.IModifyParam;

class MetadataServiceTest {

    @Test
    void modifyThenDeployRebuildsForms() throws Exception {
        Host.boot();
        Host.load(JSON.parseObject("{\"context\":{\"tenant\":\"t1\",\"account\":\"a1\",\"user\":1}}"));
        IMetadataService service = BDGLServiceFactory.getService(IMetadataService.class);

        // The two DesignMeta elements keep their document order, so index 0 is F1 and index 1 is
        // F2.
        DeployMetadata meta = service.deserializeFromString("<DeployMetadata bizunitId=\"u1\" bizappId=\"fibd\">"
                + "<DesignMeta id=\"F1\" masterId=\"F1\" devType=\"1\"><Form><Name>Old</Name><Width>9</Width></Form></DesignMeta>"
                + "<DesignMeta id=\"F2\" masterId=\"M2\" devType=\"2\"><Form><Name>Keep</Name></Form></DesignMeta>"
                + "</DeployMetadata>");
        // Only F1 passes modifiable, and the one argument replaces the text at /Form/Name. The
        // sibling Width node stays as it was.
        service.modify(meta, new IModifyParam() {
            public boolean modifiable(AbstractDesignMeta designMeta) {
                return "F1".equals(designMeta.getId());
            }

            public Map<String, String> getModifyArgs() {
                return Collections.singletonMap("/Form/Name", "New");
            }
        });
        assertEquals("<Form><Name>New</Name><Width>9</Width></Form>", meta.getDesignMetas().get(0).getDataXml());
        // F2 fails modifiable, so its XML is unchanged.
        assertEquals("<Form><Name>Keep</Name></Form>", meta.getDesignMetas().get(1).getDataXml());

        // One deploy is recorded for the one metadata. F2 is rebuilt under its masterId M2 rather
        // than its id, while F1's id and masterId are the same.
        service.deployMetadata(Collections.singletonList(meta));
        assertEquals(1, MetadataDao.getDeployed().size());
        assertEquals(new HashSet<>(Arrays.asList("F1", "M2")), new HashSet<>(MetadataDao.getRebuilt()));
    }
}
