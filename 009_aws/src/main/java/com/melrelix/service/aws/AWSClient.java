package com.melrelix.service.aws;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.profile.ProfileCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.ServiceException;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the AWS DynamoDB and S3 clients shared by the AWS services from configuration: either the
 * runtime aws.* configs or the startup AWS_* variables. Credentials are a named profile or an
 * access key pair; the region is always required. An endpoint, when set, replaces AWS's own (e.g.
 * http://127.0.0.1:5000 for a server on this machine), and S3 then uses path-style addressing.
 */
public class AWSClient {
	public static final String AWS_PREFIX = "aws.";
	public static final String AWS_PREFIX_STARTUP = "AWS_";

	static {
		Configs.addConfigs(AWSClient.class);
	}

	/** Access key id, used when no profile is set */
	@StringConfig.Annotation
	public static final String AWS_ACCESS_KEY_ID = AWS_PREFIX + "access.key.id";

	/** Secret access key of the access key id */
	@StringConfig.Annotation(secret = true)
	public static final String AWS_SECRET_ACCESS_KEY = AWS_PREFIX + "secret.access.key";

	/** Region, e.g. us-east-1 */
	@StringConfig.Annotation
	public static final String AWS_REGION = AWS_PREFIX + "region";

	/** Credentials profile name (AWS credentials file); replaces the access key pair when set */
	@StringConfig.Annotation
	public static final String AWS_PROFILE = AWS_PREFIX + "profile";

	/** Endpoint URL; empty for AWS's endpoint of the region */
	@StringConfig.Annotation
	public static final String AWS_ENDPOINT_URL = AWS_PREFIX + "endpoint.url";

	@StringConfig.Annotation(startup = true)
	public static final String AWS_ACCESS_KEY_ID_STARTUP = AWS_PREFIX_STARTUP + "ACCESS_KEY_ID";

	@StringConfig.Annotation(startup = true, secret = true)
	public static final String AWS_SECRET_ACCESS_KEY_STARTUP = AWS_PREFIX_STARTUP + "SECRET_ACCESS_KEY";

	@StringConfig.Annotation(startup = true)
	public static final String AWS_REGION_STARTUP = AWS_PREFIX_STARTUP + "REGION";

	@StringConfig.Annotation(startup = true)
	public static final String AWS_PROFILE_STARTUP = AWS_PREFIX_STARTUP + "PROFILE";

	@StringConfig.Annotation(startup = true)
	public static final String AWS_ENDPOINT_URL_STARTUP = AWS_PREFIX_STARTUP + "ENDPOINT_URL";

	private String profile;
	private AmazonDynamoDBClient dbClient;
	private AmazonS3Client s3Client;

	/**
	 * Every required name is checked before a client is built, and the error lists all the
	 * missing names at once. configNames are extra required names of the calling service.
	 */
	public AWSClient(boolean startup, String... configNames) throws ServiceException {
		List<String> missing = validateConfigs(startup, configNames);
		if (!missing.isEmpty()) {
			if (startup)
				throw new ServiceException(Localise.format("Startup variable/s undefined - %1$s", StringUtils.join(", ", " & ", missing)));
			else
				throw new ServiceException(Localise.format("Configuration variable/s undefined - %1$s", StringUtils.join(", ", " & ", missing)));
		}

		profile = (String) Configs.get(startup ? AWS_PROFILE_STARTUP : AWS_PROFILE);
		String region = (String) Configs.get(startup ? AWS_REGION_STARTUP : AWS_REGION);
		String endpoint = (String) Configs.get(startup ? AWS_ENDPOINT_URL_STARTUP : AWS_ENDPOINT_URL);

		AWSCredentialsProvider credentials;
		if (hasProfile()) {
			credentials = new ProfileCredentialsProvider(profile);
		} else {
			String secretKey;
			if (startup) {
				try {
					secretKey = Configs.getPassword(AWS_SECRET_ACCESS_KEY_STARTUP);
				} catch (IOException e) {
					throw new ServiceException(Localise.format("Could not read password - %1$s", e.getMessage()));
				}
			} else {
				secretKey = (String) Configs.get(AWS_SECRET_ACCESS_KEY);
			}
			credentials = new AWSStaticCredentialsProvider(new BasicAWSCredentials(
				(String) Configs.get(startup ? AWS_ACCESS_KEY_ID_STARTUP : AWS_ACCESS_KEY_ID), secretKey));
		}

		AmazonDynamoDBClientBuilder dbBuilder = AmazonDynamoDBClientBuilder.standard().withCredentials(credentials);
		AmazonS3ClientBuilder s3Builder = AmazonS3ClientBuilder.standard().withCredentials(credentials);
		if (StringUtils.isNullOrEmpty(endpoint)) {
			dbBuilder.withRegion(region);
			s3Builder.withRegion(region);
		} else {
			// the region is then only used to sign requests
			dbBuilder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region));
			s3Builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region)).withPathStyleAccessEnabled(true);
		}
		try {
			// the standard builders create these concrete client classes
			dbClient = (AmazonDynamoDBClient) dbBuilder.build();
			s3Client = (AmazonS3Client) s3Builder.build();
		} catch (Exception e) {
			throw new ServiceException(e);
		}
	}

	/**
	 * Returns the names whose value is null or empty: the region, the access key pair when no
	 * profile is set, then configNames. An empty list means all are set.
	 */
	public static List<String> validateConfigs(boolean startup, String... configNames) {
		List<String> names = new ArrayList<>();
		if (startup) {
			names.add(AWS_REGION_STARTUP);
			if (StringUtils.isNullOrEmpty((String) Configs.get(AWS_PROFILE_STARTUP)))
				Collections.addAll(names, AWS_ACCESS_KEY_ID_STARTUP, AWS_SECRET_ACCESS_KEY_STARTUP);
		} else {
			names.add(AWS_REGION);
			if (StringUtils.isNullOrEmpty((String) Configs.get(AWS_PROFILE)))
				Collections.addAll(names, AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY);
		}
		Collections.addAll(names, configNames);
		List<String> missing = new ArrayList<>();
		for (String name : names) {
			if (StringUtils.isNullOrEmpty((String) Configs.get(name)))
				missing.add(name);
		}
		return missing;
	}

	public boolean hasProfile() {
		return !StringUtils.isNullOrEmpty(profile);
	}

	public String getProfile() {
		return profile;
	}

	public AmazonDynamoDBClient getDBClient() {
		return dbClient;
	}

	public AmazonS3Client getS3Client() {
		return s3Client;
	}
}
