/*
 * Serializes representation objects to RDF text by reading their public fields and RDF annotations
 * through reflection. getContent picks the RDF language from the representation's content type,
 * and toRdfString writes the model built by toRdfModel. toRdfModel creates the root resource from
 * the field marked RDFUrl, then toRdfNodes adds one statement per annotated non-blank field.
 * toRdfNodes and toRdfResource call each other, so nested representations and arrays of them
 * become linked resources in the same model.
 */
package com.ibm.team.process.internal.service.rdf;

import com.hp.hpl.jena.datatypes.BaseDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.process.internal.common.rest.representations.AbstractRepresentation;
import com.ibm.team.process.internal.common.rest.representations.IRepresentationContentTypeHandler;
import com.ibm.team.process.internal.common.rest.representations.RDFNamespace;
import com.ibm.team.process.internal.common.rest.representations.RDFProperty;
import com.ibm.team.process.internal.common.rest.representations.RDFRepresentation;
import com.ibm.team.process.internal.common.rest.representations.RDFResource;
import com.ibm.team.process.internal.common.rest.representations.RDFTypeNamespace;
import com.ibm.team.process.internal.common.rest.representations.RDFUrl;
import com.ibm.team.process.internal.service.rest.RequestNotAcceptableException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.httpclient.util.DateParseException;
import org.apache.commons.httpclient.util.DateUtil;

public class RDFRepresentationHandler implements IRepresentationContentTypeHandler {

		/**
		 * True only for the content types listed in RDFHelper; the language found is not kept.
		 */
		public boolean handles(String contentType) {
			String mimeType = RDFHelper.getRdfLanguage(contentType);
			return (mimeType != null ? true : false);
		}
		
		public String getContent(AbstractRepresentation rep) throws TeamRepositoryException {
			String rdfLanguage = RDFHelper.getRdfLanguage(rep.getContentType());
			// A content type outside the RDF set yields an empty body rather than an error.
			if(rdfLanguage == null)
				return "";
			
			return toRdfString(rep, rdfLanguage);
		}
		
		/*
		 * @param rep
		 * @return the representation serialized in the given RDF language
		 * @throws TeamRepositoryException if the representation cannot be serialized to RDF
		 */
		public String toRdfString(AbstractRepresentation rep, String rdfLanguage) throws TeamRepositoryException {
			try {
				Model model = toRdfModel(rep);
				// A null model means the class lacks the needed annotations or a URL, so the
				// request is treated as not acceptable.
				if(model != null)
				{
					RDFWriter writer = model.getWriter(rdfLanguage);
					// Asks the writer to accept URIs it would otherwise reject, so unusual URLs in
					// representations still serialize.
					writer.setProperty("allowBadURIs", Boolean.TRUE);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					writer.write(model, os, null);
					return new String(os.toByteArray(), "UTF-8");
				}
				else
				{
					throw new RequestNotAcceptableException("");
				}
			} catch (UnsupportedEncodingException e) {
				throw new TeamRepositoryException(e);
			}
		}
	
		public Model toRdfModel(AbstractRepresentation rep) throws TeamRepositoryException {
			Model model = null;
			Resource resource = null;
			
			Class<? extends AbstractRepresentation> repClass = rep.getClass();
			
			// The class must carry both RDFRepresentation and RDFNamespace, and some public field
			// must hold a URL string; otherwise null is returned and no model is built.
			RDFRepresentation repAno = repClass.getAnnotation(RDFRepresentation.class);
			if(repAno == null)
				return null;

			RDFNamespace chosenNamespace = null;
			chosenNamespace = repClass.getAnnotation(RDFNamespace.class);
			if(chosenNamespace == null)
				return null;
	
			// getFields returns public fields only, inherited ones included, so non-public state
			// never reaches the RDF output.
			Field[] fields = repClass.getFields();
			String url = getRdfUrl(fields, rep);
			if(url != null)
			{
				model = ModelFactory.createDefaultModel();
				resource = model.createResource(url);
	
				//add global / custom namespaces for this representation
				model.setNsPrefix("process_shapes", "http://galbenia.net/ns/process/shapes/");
				model.setNsPrefix(chosenNamespace.prefix(), chosenNamespace.uri());
				model.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
				// The type URI joins the class namespace URI and the RDFRepresentation value, so
				// ns# and Project give ns#Project.
				resource.addProperty(model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
						model.createResource(chosenNamespace.uri() + repAno.value()));
			}
			else
				return null;
	
			toRdfNodes(model, fields, resource, rep);
			
			return model;
		}
	
		private RDFNode toRdfNodes(Model model, Field[] fields, Resource resource, Object rep) {
			for(Field field : fields)
			{
				// Null values and blank strings are skipped entirely, so no statement or prefix is
				// added for them.
				Object value = getFieldValue(field, rep);
				if(value != null)
				{
					RDFProperty property = null;
	
					RDFNamespace fieldNamespace = null;
					fieldNamespace = field.getAnnotation(RDFNamespace.class);
					
					//-- First check if this is a regular property or a resource
					property = field.getAnnotation(RDFProperty.class);
					// A field needs both its own RDFNamespace and RDFProperty to become a literal;
					// if it also carries RDFResource, it produces a second statement below.
					if(property != null && fieldNamespace != null)
					{
						String name = buildRdfName(fieldNamespace.uri(), field.getName(), property.value());
						String rdfType = null;
						String propertyTypeName = property.type();
						if(propertyTypeName != null)
						{
							if(!propertyTypeName.equals(""))
							{
								// A datatype is attached only when the annotation names a type and
								// the field also has RDFTypeNamespace, whose prefix is registered
								// for output.
								RDFTypeNamespace rdfTypeNamespace = field.getAnnotation(RDFTypeNamespace.class);
								if(rdfTypeNamespace != null)
								{
									model.setNsPrefix(rdfTypeNamespace.prefix(), rdfTypeNamespace.uri());
									rdfType = rdfTypeNamespace.uri() + propertyTypeName;
									
									//check if the type is dateTime and format it properly
									if(rdfType.equals("http://www.w3.org/2001/XMLSchema#dateTime")) { //$NON-NLS-1$
										try {
											if(value instanceof String) {
												// A string in HTTP date form is rewritten in RFC
												// 3339 format; if parsing fails, the original text
												// is kept unchanged.
												Date date = DateUtil.parseDate((String)value);
												value = DateUtils.formatTimeRFC3339(date);
											}
										} catch (DateParseException e) { }
									}
								}
							}
						}
						//make sure the namespace in the model exists
						model.setNsPrefix(fieldNamespace.prefix(), fieldNamespace.uri());
						
						Property rdfProperty = model.createProperty(name);
						
						// Dispatch is on the declared field type, not the value: only String, int
						// and boolean fields yield literals, and any other declared type adds no
						// statement.
						String fieldClass = field.getType().getName();
						if(fieldClass.equals(String.class.getName()))
						{
							if(rdfType == null)
								resource.addProperty(rdfProperty, (String)value);
							else
								resource.addProperty(rdfProperty, (String)value, new BaseDatatype(rdfType));
						}
						else if(fieldClass.equals(int.class.getName()))
						{
							resource.addLiteral(rdfProperty, ((Integer)value).intValue());
						}
						else if(fieldClass.equals(boolean.class.getName()))
						{
							resource.addLiteral(rdfProperty, ((Boolean)value).booleanValue());
						}
					}
	
					//-- Check if this property is actually another resource
					RDFResource resProperty = field.getAnnotation(RDFResource.class);
					if(resProperty != null && fieldNamespace != null)
					{
						//add the namespace and the property url to the model
						String name = buildRdfName(fieldNamespace.uri(), field.getName(), resProperty.value());
						model.setNsPrefix(fieldNamespace.prefix(), fieldNamespace.uri());
						Property rdfProperty = model.createProperty(name);
						
						// A string value is taken as the URI of the resource to link to.
						if(value instanceof String)
						{
							Resource res = model.createResource((String)value);
							resource.addProperty(rdfProperty, res);
						}
						else if(isRdfRepresentation(value))
						{
							// Each array element becomes its own resource, giving one statement
							// per element under the same property.
							if(value instanceof Object[])
							{
								for(Object obj : ((Object[])value))
								{
									//the annotation says this is a resource, so only return a Resource
									Resource res = toRdfResource(model, obj);
									resource.addProperty(rdfProperty, res);
								}
							}
							else
								resource.addProperty(rdfProperty, toRdfResource(model, value));
						}
					}
				}
			}
	
			return resource;
		}
	
		private Resource toRdfResource(Model model, Object subRep) {
			Class<? extends Object> repClass = subRep.getClass();
			RDFRepresentation repAno = repClass.getAnnotation(RDFRepresentation.class);
			RDFNamespace chosenNamespace = repClass.getAnnotation(RDFNamespace.class);
			
			Field[] fields = subRep.getClass().getFields();
			Resource resource = null;
			String url = getRdfUrl(fields, subRep);
	
			// A nested object without a URL string becomes a blank node.
			if(url != null)
				resource = model.createResource(url);
			else
				resource = model.createResource();
			
			// The type is added only when both annotations are present; unlike the root, a missing
			// annotation does not stop the conversion.
			if(repAno != null && chosenNamespace != null){
				//add the rdf:type of this representation
				resource.addProperty(model.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#type"),
						model.createResource(chosenNamespace.uri() + repAno.value()));
	
			}
			toRdfNodes(model, fields, resource, subRep);
	
			return resource;
		}
	
		private String getRdfUrl(Field[] fields, Object subRep) {
			// The first public field annotated RDFUrl whose value is a String supplies the URL; a
			// non-string or unreadable value moves on to the next such field.
			for(Field field : fields)
			{
				RDFUrl urlProperty = field.getAnnotation(RDFUrl.class);
				if(urlProperty != null)
				{
					try{
						Object urlValue = field.get(subRep);
						if(urlValue instanceof String)
							return (String)urlValue;
					} catch(IllegalArgumentException e) {}
					catch (IllegalAccessException e) {}
				}
			}
	
			return null;
		}
	
		private String buildRdfName(String uri, String fieldName, String annotationPropertyName) {
			// A non-empty annotation name replaces the field name: namespace ns#, field title and
			// annotation "" give ns#title, while annotation name gives ns#name.
			if(annotationPropertyName != null)
			{
				if(!annotationPropertyName.equals(""))
					return uri + annotationPropertyName;
			}
			
			return uri + fieldName;
		}
	
		private Object getFieldValue(Field field, Object subRep) {
			Object value = null;
			try {				
				value =  field.get(subRep);
				// Strings are trimmed, and one that is empty after trimming counts as null, so "
				// a " becomes "a" and "   " is dropped.
				if(value != null && value instanceof String)
				{
					String newVal = ((String)value).trim();
					if(newVal.length() == 0)
						value = null;	//ignore, process it as null
					else
						value = newVal;
				}
				
			} catch(IllegalArgumentException e) {}
			catch (IllegalAccessException e) {}
			
			return value;
		}
	
		private boolean isRdfRepresentation(Object value) {
			if(value != null)
			{
				Class<? extends Object> repClass = value.getClass();
				RDFRepresentation repAno = repClass.getAnnotation(RDFRepresentation.class);
	
				//check if this is an array too
				if(repClass.isArray())
				{
					repClass = repClass.getComponentType();
					repAno = repClass.getAnnotation(RDFRepresentation.class);
				}
				
				if(repAno != null)
					return true;
			}
					
			return false;
		}	
}
