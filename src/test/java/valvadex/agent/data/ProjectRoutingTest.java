/*
 * Sets the agent's pcode, collection server port and namespace bindings directly on Configure. It
 * then sends ParamPacks through ProjectNamespaceHelper and reads back the pcode each arrived with.
 * Packs are told apart by id, so the two tests can share one server.
 */
package valvadex.agent.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import valvadex.agent.Configure;
import valvadex.lang.pack.ParamPack;
import valvadex.stubs.CollectionServerStub;

/** Routing by namespace_projects: to the project a namespace is bound to, else to the agent's. */
class ProjectRoutingTest {
	static final CollectionServerStub server = new CollectionServerStub();

	@BeforeAll
	static void settings() throws Exception {
		System.setProperty("valvadex.conf", "no-such-file.conf");
		Configure conf = Configure.getInstance();
		conf.pcode = 1001;
		conf.server_port = server.start(0);
		// shop and web are both bound to 2001 and db to 3001, with a space after each comma.
		conf.namespace_projects = "shop=2001, web=2001, db=3001";
	}

	static ParamPack pack(int id) {
		ParamPack p = new ParamPack();
		p.id = id;
		return p;
	}

	static long pcodeOf(int id) throws InterruptedException {
		CollectionServerStub.Received r = server.waitFor(x -> x.id == id, 5000);
		assertNotNull(r, "pack " + id);
		return r.pcode;
	}

	@Test
	void sendToTheBoundProjectElseToTheAgents() throws Exception {
		// shop is bound and ops is not, so pack 12 goes to the agent's own pcode 1001.
		ProjectNamespaceHelper.getInstance().send("shop", pack(11));
		ProjectNamespaceHelper.getInstance().send("ops", pack(12));
		assertEquals(2001, pcodeOf(11));
		assertEquals(1001, pcodeOf(12));
	}

	@Test
	void sendAllOnceToEveryBoundProject() throws Exception {
		// One copy goes to each distinct bound project: 2001 once although two namespaces name it,
		// and 3001.
		ProjectNamespaceHelper.getInstance().sendAll(pack(20));
		// sent after them on the same connection, so they are in once it is
		ProjectNamespaceHelper.getInstance().send("ops", pack(21));
		pcodeOf(21);
		// The list is a synchronized wrapper, so streaming it needs its lock held.
		synchronized (server.received) {
			assertEquals(List.of(2001L, 3001L),
					server.received.stream().filter(r -> r.id == 20).map(r -> r.pcode).sorted().toList());
		}
	}
}
