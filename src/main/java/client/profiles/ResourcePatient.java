package client.profiles;

import java.util.List;

import ca.uhn.fhir.context.FhirContext;

import org.hl7.fhir.r4.model.HumanName;
import org.hl7.fhir.r4.model.IdType;
import org.hl7.fhir.r4.model.Organization;
import org.hl7.fhir.r4.model.Patient;
import org.hl7.fhir.r4.model.Reference;

/**
 * A patient identified by its cpr number. Its id is the fullUrl under which a message Bundle
 * carries it.
 */
public class ResourcePatient {

	private final Patient patient = new Patient();

	public ResourcePatient(String cpr, List<HumanName> names, Organization organization, FhirContext ctx) {

		patient.setId(IdType.newRandomUuid());
		patient.addIdentifier().setSystem("urn:oid:1.2.208.176.1.2").setValue(cpr);
		patient.setName(names);
		patient.setManagingOrganization(new Reference(organization));
	}

	public Patient get() {
		return patient;
	}

}
