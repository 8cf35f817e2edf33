/*
 * Round-trips the admin and member representations through XML and checks the RDF writer. The
 * first test writes an admins list and reads it back, the second parses a namespaced posted
 * document with nested member and user elements, and the third sets an RDF content type before
 * writing, so the output takes RDF form instead of one element per field.
 */
package com.ibm.team.process.internal.common.rest.representations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.team.process.internal.common.rest.representations.admin.AdminRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.AdminsRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.MemberRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.MembersRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.ProjectAreaRepresentation;
import com.ibm.team.process.internal.common.rest.representations.admin.UserRepresentation;

import org.junit.jupiter.api.Test;

class AbstractRepresentationTest {

	@Test
	void plainXmlReadsBackWhatItWrites() throws Exception {
		AdminsRepresentation admins = new AdminsRepresentation();
		admins.admins = new AdminRepresentation[] { new AdminRepresentation(), new AdminRepresentation() };
		admins.admins[0].userUrl = "https://localhost/jts/users/ann";
		admins.admins[1].userUrl = "https://localhost/jts/users/bob";
		String xml = admins.toXmlString();
		// The expected fragment shows the array field written as repeated admins elements directly
		// inside the admins root, each holding its userUrl.
		assertTrue(xml.contains("<admins><admins><userUrl>https://localhost/jts/users/ann</userUrl></admins>"), xml);

		AdminsRepresentation read = new AdminsRepresentation();
		read.fromXml(xml);
		assertEquals(2, read.admins.length);
		assertEquals("https://localhost/jts/users/bob", read.admins[1].userUrl);
		// url was never set before writing, so after reading it is still null.
		assertNull(read.admins[1].url);
	}

	@Test
	void nestedObjectsAreReadFromAPostedDocument() throws Exception {
		MembersRepresentation members = new MembersRepresentation();
		// The document declares a default namespace, and the reader still fills the fields from
		// the element names. totalMembers is read as text, which is why it is compared with the
		// string "1".
		members.fromXml("<members xmlns=\"http://localhost/ns\"><members><userUrl>u1</userUrl><user><id>ann</id></user></members>"
				+ "<totalMembers>1</totalMembers></members>");
		assertEquals(1, members.members.length);
		MemberRepresentation member = members.members[0];
		assertEquals("u1", member.userUrl);
		UserRepresentation user = member.user;
		assertEquals("ann", user.id);
		assertEquals("1", members.totalMembers);
	}

	@Test
	void rdfContentTypeIsWrittenByTheRdfHandler() throws Exception {
		ProjectAreaRepresentation projectArea = new ProjectAreaRepresentation();
		projectArea.url = "https://localhost/jts/process/project-areas/_pa1";
		projectArea.name = "Alpha";
		projectArea.archived = true;
		// Setting the content type before writing selects the RDF output: the url becomes
		// rdf:about, the name becomes a dcterms:title, and no projectArea element is written.
		projectArea.setContentType("application/rdf+xml");
		String rdf = projectArea.toXmlString();
		assertTrue(rdf.contains("rdf:about=\"https://localhost/jts/process/project-areas/_pa1\""), rdf);
		assertTrue(rdf.contains(">Alpha</dcterms:title>"), rdf);
		assertFalse(rdf.contains("<projectArea>"), rdf);
	}
}
