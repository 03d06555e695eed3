package client.profiles;

import java.util.ArrayList;
import java.util.List;

import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.HumanName.NameUse;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Organization;

/**
 * Fixed test data for the resources that the client sends.
 */
public class ResourceHelper {

	/**
	 * The official name of the second male test person.
	 */
	public List<HumanName> getHumanNamesMale2() {

		List<HumanName> names = new ArrayList<>();
		names.add(new HumanName().setUse(NameUse.OFFICIAL).setFamily("Hansen").addGiven("Bruno").addGiven("Test"));
		return names;
	}

	/**
	 * The hospital, claiming the given StructureDefinition url as its profile. Its id is the
	 * fullUrl under which a message Bundle carries it.
	 */
	public Organization getMedComOrganization(String organizationUrl) {

		Organization organization = new Organization();
		organization.setId(IdType.newRandomUuid());
		organization.getMeta().addProfile(organizationUrl);
		organization.addIdentifier().setSystem("urn:oid:1.2.208.176.1.1").setValue("265161000016000");
		organization.setName("Test Hospital");
		return organization;
	}

}
