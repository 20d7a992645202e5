package org.dradavia.core.domain.javadb;

import org.dradavia.core.domain.javadb.install.JavaDBDomainInstaller;
import org.dradavia.core.domain.javadb.install.JavaDBDomainStorageInstaller;

/**
 * In-memory storages made by the installers, holding [6:example.org] with the users owner,
 * manager, auth and reader, each with the password "pw".
 */
class Storages {

	static String install(String name) throws Exception {
		new JavaDBDomainStorageInstaller("memory:" + name, "admin").install("../lib/domain-routines.jar");
		JavaDBDomainInstaller installer = new JavaDBDomainInstaller("memory:" + name, "admin");
		installer.installDomain("[6:example.org]", "owner", "pw");
		installer.addDomainManageUser("[6:example.org]", "manager", "pw");
		installer.addDomainAuthUser("[6:example.org]", "auth", "pw");
		installer.addDomainReadUser("[6:example.org]", "reader", "pw");
		return "jdbc:derby:memory:" + name;
	}
}
