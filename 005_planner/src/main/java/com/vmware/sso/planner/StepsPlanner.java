package com.vmware.sso.planner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains top-level logic which executes the operations:
 * - Assembles the Map of services-to-steps
 * - Creates planned steps to be executed and executes them
 */
public class StepsPlanner {
	
	public static final int ERROR_INVALID_ARGUMENT = 3;

	private static final String INPUT_DELIMITER = ",";
	
	private static final Logger log = LoggerFactory.getLogger(StepsPlanner.class);
	
	/**
	 *  Map of Service-&gt;StepsToExecute perService mappings
	 */
	private static Map<Service, List<Step>> servicesSteps = new HashMap<Service, List<Step>>();
	
	static {
		// Lists may share steps, as VC_IS appears under both IS and VC. Duplicates are dropped
		// when merged, and list order does not matter because the result is sorted.
		servicesSteps.put(Service.SSO, Arrays.asList(Step.SSO, Step.IS_SSO, Step.VC_SSO, Step.VCO_SSO, Step.NGC_SSO, Step.LOG_BROWSER_SSO));
		servicesSteps.put(Service.IS, Arrays.asList(Step.IS, Step.VC_IS, Step.NGC_IS));
		servicesSteps.put(Service.VC, Arrays.asList(Step.VC, Step.VC_IS, Step.VCO_VC, Step.VUM_VC, Step.NGC_VC, Step.IS_VC));
		servicesSteps.put(Service.VCO, Arrays.asList(Step.VCO));
		servicesSteps.put(Service.NGC, Arrays.asList(Step.NGC));
		servicesSteps.put(Service.LOG_BROWSER, Arrays.asList(Step.LOG_BROWSER));
		servicesSteps.put(Service.VUM, Arrays.asList(Step.VUM));
	}
	
	/**
	 * Helper holder of execution plan
	 *
	 */
	private static class Plan {
		/**
		 * May hold a service twice if its number was given twice.
		 */
		final List<Service> affectedService;
		final List<Step> steps;
		
		public Plan(List<Service> affectedService, List<Step> steps) {
			this.affectedService = affectedService;
			this.steps = steps;
		}
	}
	
	/**
	 * Executes a command with the supplied arguments. 
	 * Results printed to logger
	 * 
	 * @param args Services numbers to be included in the planning
	 * @return Status code to be used when terminating
	 */
	public static int executeCommand (String args) {
		assert (args != null);
		
		Plan plan = createSteps (args);
		//generate list of friendly names
		List<String> serviceFriendlyNames = new ArrayList<>();
		for (Service service : plan.affectedService) {
			serviceFriendlyNames.add(service.toString());
		}
		log.info ("");
		// Falls back to naming every service when no service number was parsed.
		log.info ("Selected services: {}", StringUtils.join (!serviceFriendlyNames.isEmpty() ? serviceFriendlyNames : Arrays.asList(Service.values()), ", "));
		log.info ("Detailed Plan to follow:");
		log.info ("");
	
		// Printed numbering is 1-based.
		for (int i = 0; i < plan.steps.size(); i++) {
			log.info (i + 1 + ". " + plan.steps.get(i));	
			log.info ("");
		}
		
		// Invalid input surfaces as IllegalArgumentException from createSteps, so reaching here
		// always means success.
		return 0;
	}
	
	/**
	 * Evaluates the supplied param value, and tokenizes on ,
	 * Every token is treated as service number, which should be resolved into a friendly service name
	 * The mapping between the token number and the real service is based on the order of values
	 * in the {@link Service} enum
	 * 
	 * @param servicesToUpdate Number representation of the service names that are needed to be processed
	 * @return Execution plan with the affected services and the sorted steps
	 * @throws IllegalArgumentException if one or more token values are unknown
	 */
	public static Plan createSteps (String servicesToUpdate) throws IllegalArgumentException {
		assert servicesToUpdate != null;
		
		// StringTokenizer skips empty tokens, so "1,,2" equals "1,2" and an empty string yields an
		// empty plan. A blank token such as "1, ,2" trims to "" and is reported invalid.
		StringTokenizer servicesNames = new StringTokenizer (servicesToUpdate, INPUT_DELIMITER);
		List<Service> affectedServices = new ArrayList<Service>();
		List<Step> stepsToExecute = new ArrayList<Step> ();
		List<String> invalidIds = new ArrayList<String>();
		while (servicesNames.hasMoreTokens ()) {
			String serviceNumStr = servicesNames.nextToken().trim();
			int serviceNum;
			try {
				serviceNum = Integer.parseInt(serviceNumStr);
			} catch (NumberFormatException e) {
				invalidIds.add(serviceNumStr);
				continue;
			}
			
			Service[] allServices = Service.values();
			// Numbers are 1-based, so "1" is the first Service constant. The number one past the
			// last constant selects all services.
			int serviceInd = serviceNum - 1; //zero-based array index
			if (serviceInd < allServices.length && serviceInd >= 0) {
				Service currentService = allServices [serviceInd];
				affectedServices.add (currentService);
				
				log.info("Input service number: {}, name: {}", serviceNum, currentService.toString());
				addStepsToExecutePerService(stepsToExecute, currentService);
			} else if (serviceInd != allServices.length) {
				//serviceInd == allServices.length is All services
				invalidIds.add(Integer.toString(serviceInd + 1));
			} else {
				assert serviceInd == allServices.length;
				//means the parameter is number of all services
				affectedServices.addAll(Arrays.asList(allServices));
				// HashMap iteration order is irrelevant because the steps are sorted afterwards.
				for (Service service : servicesSteps.keySet()) {
					addStepsToExecutePerService(stepsToExecute, service);
				}
			}
		}
		
		// Invalid entries are collected from every token so that one message lists them all.
		if (!invalidIds.isEmpty()) {
			throw new IllegalArgumentException ("One or more invalid entries were supplied: " + StringUtils.join(invalidIds, ", "));
		}
		
		// Sorting by Step declaration order fixes the sequence the user follows, whatever order
		// the services were given in.
		Collections.sort(stepsToExecute);
		return new Plan(affectedServices, stepsToExecute);
	}

	private static void addStepsToExecutePerService(List<Step> stepsToExecute, Service service) {
		List<Step> stepsPerService = servicesSteps.get(service);
		for (Step step : stepsPerService) {
			// A step shared by several selected services is listed only once.
			if (!stepsToExecute.contains(step)) {
				stepsToExecute.add(step);
			}
		}
	}
}
