package com.melrelix.service.aws;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.RangeKeyCondition;
import com.amazonaws.services.dynamodbv2.document.ScanFilter;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.QuerySpec;
import com.amazonaws.services.dynamodbv2.document.spec.ScanSpec;
import com.amazonaws.services.dynamodbv2.model.AttributeDefinition;
import com.amazonaws.services.dynamodbv2.model.BillingMode;
import com.amazonaws.services.dynamodbv2.model.CreateTableRequest;
import com.amazonaws.services.dynamodbv2.model.KeySchemaElement;
import com.amazonaws.services.dynamodbv2.model.KeyType;
import com.amazonaws.services.dynamodbv2.model.ResourceNotFoundException;
import com.amazonaws.services.dynamodbv2.model.ScalarAttributeType;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.HeadBucketRequest;
import com.melrelix.core.Configs;
import com.melrelix.core.Localise;
import com.melrelix.core.LogUtils;
import com.melrelix.core.Name;
import com.melrelix.core.ServiceException;
import com.melrelix.core.config.StringConfig;
import com.melrelix.core.job.Output;
import com.melrelix.core.job.Status;
import com.melrelix.core.job.StatusService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Status to AWS service. Puts status records to AWS DynamoDB service and status
 * outputs (if any) as objects in an S3 bucket.  The DynamoDB tables and S3 bucket
 * are created if they are not present.
 * 
 * To get status from AWS the hash key must be supplied.
 * 
 * Configuration - aws.table.current, aws.table.history, and aws.s3.bucket required.
 * 
 * Status stored in current table with the status name as hash key. History table
 * with the status name as hash key and status timestamp as the range key.
 */
public class AWSStatusService extends StatusService {
	static final Logger logger = LogUtils.getLogger(AWSStatusService.class);
	
	public static final String SERVICE_NAME = "AWS"; 
	
	/** Current status table name */
	@StringConfig.Annotation
	public static final String AWS_TABLE_CURRENT = "aws.table.current";
	
	/** History of statuses table name */
	@StringConfig.Annotation
	public static final String AWS_TABLE_HISTORY = "aws.table.history";
	
	/** Bucket used for outputs (created if not found) */
	@StringConfig.Annotation
	public static final String AWS_S3_BUCKET = "aws.s3.bucket";
	
	/** The S3 bucket object prefix used to store content */
	@StringConfig.Annotation(defaultValue="melrelix/status/output")
	public static final String AWS_S3_OBJECT_PREFIX = "aws.s3.object.prefix";
	public static final String AWS_S3_OBJECT_PREFIX_FORMAT = "melrelix/%s/status/output";
	
	static {
		// Registers this class's annotated configuration keys so they can be read in init().
		Configs.addConfigs(AWSStatusService.class);
	}
	
	/**
	 * Testing.
	 * 
	 * @param args arguments
	 * @throws IOException On failure
	 * @throws ServiceException On failure
	 */
	public static void main( String[] args ) throws IOException, ServiceException {
		AWSStatusService service = new AWSStatusService();
		
		System.out.println("endpoint prefix: " + service.dbClient.getEndpointPrefix());
		
		// put status to "aws"
		Status status = new Status(Name.parse("/hello/world"));
		status.setOutput(new Output(new File("/Users/example/cal-test.ics")));
		service.saveStatus(status);
				
		// get status of named at timestamp
		System.out.println(service.getStatus(status.getName(), 1479780550254L, true).toJSON().toString(2));
		
		// get all current statuses
		System.out.println("getStatuses - current");
		for (Status c : service.getStatuses())
			System.out.println("- " + c.getName());
		
		// get historical statuses
		System.out.println("getStatuses - history");
		for (Status c : service.getStatuses(status.getName(), 1479781747062L, 1479787634272L))
			System.out.println("- " + c.toJSON());

	}
	
	/** Connection to aws */
	private AWSClient awsClient;
	
	/** AWS DynamoDB client */
	private AmazonDynamoDBClient dbClient;
	
	/** AWS dynamoDB object */
	private DynamoDB db;
	
	/** AWS S3 client */
	private AmazonS3Client s3Client;
	
	/** Current statuses table */
	private Table currentTable;
	
	/** Historical statuses table */
	private Table historyTable;
	
	/** Location for output */
	private String outputBucket;
	
	/** Bucket Key prefix for saved outputs */
	private String keyPrefix;
	
	/**
	 * Registers the service under the name "AWS".
	 */
	public AWSStatusService() {
		super( SERVICE_NAME );
	}

	@Override
	public boolean disconnect() {
		// Clients are shut down only when the base class reports a successful disconnect.
		if ( !super.disconnect() ) 
			return false;
		
		// gracefully shutdown AWS clients
		if ( dbClient != null )
			dbClient.shutdown();
		if ( s3Client != null )
			s3Client.shutdown();
		
		return true;		
	}
	
	/**
	 * @throws ServiceException On failure
	 */
	@Override
	protected void init() throws ServiceException {
		boolean startupConfig = false;
		if ( !AWSClient.validateConfigs(false).isEmpty() )
			startupConfig = AWSClient.validateConfigs(
				true,
				AWS_TABLE_CURRENT, AWS_TABLE_HISTORY, AWS_S3_BUCKET ).isEmpty();
		
		awsClient = new AWSClient( 
			startupConfig, 
			AWS_TABLE_CURRENT, AWS_TABLE_HISTORY, AWS_S3_BUCKET );
		
		// Both steps use awsClient, so it must be built first.
		try {
			initDb();
			initS3();
		} catch ( SdkClientException e ) {
			throw new ServiceException( e );
		}
	}
	
	/**
	 * @throws ServiceException On failure
	 */
	private void initDb() throws ServiceException {
		dbClient = awsClient.getDBClient();
		db = new DynamoDB( dbClient );
		
		// The current table is keyed by name only, so each save replaces that name's previous
		// status; the history table keeps one item per name and timestamp.
		currentTable = getStatusTable( (String)Configs.get( AWS_TABLE_CURRENT ), false );
		historyTable = getStatusTable( (String)Configs.get( AWS_TABLE_HISTORY ), true );
	}
	
	/**
	 * @throws ServiceException On failure
	 */
	private void initS3() throws ServiceException {
		s3Client = awsClient.getS3Client();
		outputBucket = (String)Configs.get( AWS_S3_BUCKET );
		
		// look for bucket - create if not found
		try {
			s3Client.headBucket( new HeadBucketRequest( outputBucket ));
		} catch ( AmazonServiceException e ) {
			// Only a 404 means the bucket is missing; any other status such as access denied fails
			// initialisation instead of attempting a create.
			if ( e.getStatusCode() != 404 ) 
				throw new ServiceException( e );
			
			logger.info( "creating bucket {}", outputBucket );
			try {
				s3Client.createBucket( outputBucket );
			} catch ( AmazonServiceException e2 ) {
				throw new ServiceException( e2 );
			}
		}
		
		// set key prefix if default
		if ( awsClient.hasProfile() && Configs.isDefault( AWS_S3_OBJECT_PREFIX ))
			keyPrefix = String.format( AWS_S3_OBJECT_PREFIX_FORMAT, awsClient.getProfile() );
		else
			keyPrefix = (String)Configs.get( AWS_S3_OBJECT_PREFIX );
	}
	
	/**
	 * Get status table and create if it does not exist.
	 * 
	 * @param name - Table name
	 * @param rangeTable - Table keyed by name and timestamp if true
	 * @return Specified table (new table if did not exist ... does not return until active)
	 * @throws ServiceException On failure
	 */
	private Table getStatusTable( String name, boolean rangeTable ) throws ServiceException {
		Table table = db.getTable( name );
		
		boolean createTable = false;
		try {
			// describe() serves as the existence probe: a missing table raises
			// ResourceNotFoundException, while any other failure propagates unchanged.
			table.describe();
		} catch ( ResourceNotFoundException e ) {
			createTable = true;
		}
		
		// create if needed
		if ( createTable ) {
			logger.info( "creating table {}", name );
			
			// create key schema elements
			List<KeySchemaElement> keySchema = 
				rangeTable ?
				Arrays.asList(
					new KeySchemaElement( "name", KeyType.HASH ),
					new KeySchemaElement( "timestamp", KeyType.RANGE )) :
				Arrays.asList( 
					new KeySchemaElement( "name", KeyType.HASH ));
			
			// create attribute definition elements
			List<AttributeDefinition> attributeDefinitions = 
				rangeTable ?
				Arrays.asList(
					new AttributeDefinition( "name", ScalarAttributeType.S ),
					new AttributeDefinition( "timestamp", ScalarAttributeType.N )) :
				Arrays.asList( 
					new AttributeDefinition( "name", ScalarAttributeType.S ));
			
			// create table request
			CreateTableRequest tableRequest = 
				new CreateTableRequest()
					.withTableName( name )
					.withKeySchema( keySchema )
					.withAttributeDefinitions( attributeDefinitions )
					.withBillingMode( BillingMode.PAY_PER_REQUEST );
			 
			// wait for active
			try {
				table = db.createTable( tableRequest );
				// Blocks until the new table is ACTIVE, so the first put after startup is not sent
				// to a table that is still being created.
				table.waitForActive();
			} catch ( Exception e ) {
				throw new ServiceException( e );
			}
		}
		
		return table;
	}

	/**
	 * @see com.melrelix.core.job.StatusService#getStatus(com.melrelix.core.Name, long, boolean)
	 */
	@Override
	public Status getStatus( Name name, long timestamp, boolean includeOutput ) {
		// Returns null when disconnected, the same as when no status exists.
		if ( !isConnected() )
			return null;
		
		Status status = null;
		
		// get dynamoDB - none if does not exist
		GetItemSpec spec = 
			new GetItemSpec().withPrimaryKey(
				"name", name.toString(), 
				"timestamp", Long.valueOf( timestamp ));	
		try {
			// getItem needs the exact name and timestamp pair; any other timestamp finds nothing
			// and null is returned.
			Item item = historyTable.getItem( spec );
			if ( item != null ) {
				status = new Status().fromJSON( new JSONObject( item.toJSON() ));
				
				// get output if requested
				if ( status.hasOutput() && includeOutput )
					status.setOutput( getOutput( getS3Key( status )));
			}
		} catch ( Exception e ) {
			// Lookup errors are logged rather than thrown.
			logger.error( "unexpected exception - getStatus({}, {}, {})", 
				name.toString(), 
				Long.valueOf( timestamp ).toString(),
				Boolean.valueOf( includeOutput ).toString(),
				e );
		}
	
		return status;
	}

	private Output getOutput( String key ) throws ServiceException {
		logger.info( "getOutput - {}", key );
		
		try {
			return new Output().fromJSON( new JSONObject( s3Client.getObjectAsString( outputBucket, key )));
		} catch ( Exception e ) {
			throw new ServiceException( e );
		}
	}

	/**
	 * @see com.melrelix.core.job.StatusService#getStatuses(com.melrelix.core.Name, long, long)
	 */
	@Override
	public List<Status> getStatuses( Name name, long startTimestamp, long endTimestamp ) {
		// Wildcards are rejected even when disconnected, because this check comes before the
		// connection test.
		if ( name.isWildcard() )
			throw new RuntimeException( Localise.format( "%1$s status service does not support wildcard queries", SERVICE_NAME ));		
		if ( !isConnected() ) 
			return new ArrayList<Status>();
		
		// create spec for query
		QuerySpec spec = new QuerySpec().withHashKey( "name", name.toString());
		RangeKeyCondition range = new RangeKeyCondition( "timestamp" );
		// An end before the start is treated as open-ended, e.g. start 1000 with end 0 queries
		// from 1000 up to the present time in milliseconds.
		if ( endTimestamp < startTimestamp )
			range.between( startTimestamp, System.currentTimeMillis());
		else
			range.between( startTimestamp, endTimestamp );
		spec.withRangeKeyCondition( range );
		
		// get records
		try {
			return getStatuses( historyTable.query( spec ).iterator() );
		} catch ( Exception e ) {
			logger.error( "unexpected exception - getStatuses({}, {}, {})", 
				name.toString(),
				Long.valueOf( startTimestamp ).toString(),
				Long.valueOf( endTimestamp ).toString(),
				e );
		}
		
		// return default
		return new ArrayList<Status>();
	}

	/**
	 * @see com.melrelix.core.job.StatusService#getStatuses()
	 */
	@Override
	public List<Status> getStatuses() {
		if ( !isConnected() ) 
			return new ArrayList<Status>();
		
		try {
			// Scans the entire current table, which holds one item per status name.
			return getStatuses( currentTable.scan( new ScanSpec()).iterator() );
		} catch ( Exception e ) {
			logger.error( "unexpected exception - getStatuses()", e );
		}
		
		// return empty
		return new ArrayList<Status>();
	}
	
	/**
	 * Reads the whole result into memory; one item that fails to parse aborts the list, and the
	 * callers then return an empty list.
	 */
	private List<Status> getStatuses( Iterator<Item> items ) {
		List<Status> statuses = new ArrayList<Status>();
		while ( items.hasNext() ) 
			statuses.add( new Status().fromJSON( new JSONObject( items.next().toJSON() )));
		return statuses;
	}

	/**
	 * @see com.melrelix.core.job.StatusService#saveStatus(com.melrelix.core.job.Status)
	 */
	@Override
	public void saveStatus( Status status ) {
		if ( !isConnected() )
			return;
		
		// Writes go current table, then history, then S3; a failure at any step logs and skips the
		// later ones, so the history can lack a status that the current table holds.
		Item item = Item.fromJSON( status.toJSON( false ).toString());
		item.withPrimaryKey( "name", status.getName().toString());
		try {
			currentTable.putItem( item );
		} catch ( Exception e ) {
			logger.error( "unexpected exception - saveStatus({}) - current", status.toString(), e );
			return;
		}
		
		// save to history - persist status
		item.withPrimaryKey( "timestamp", status.getTimestamp());
		try {
			historyTable.putItem( item );
		} catch ( Exception e ) { 
			logger.error( "unexpected exception - saveStatus({}) - history", status.toString(), e );
			return;
		}
		
		// save output if any
		if ( status.hasOutput() ) {

			// save output JSON in S3 bucket/key 
			try {
				// An S3 failure is only logged; the status records already written stay in place.
				s3Client.putObject( 
					outputBucket,
					getS3Key( status ),
					status.getOutput().toJSON().toString() );
			} catch ( Exception e ) {
				logger.error( "unexpected exception - saveStatus({}) - output", status.toString(), e );
			}
		}
	}

	/**
	 * @see com.melrelix.core.job.StatusService#removeStatuses(long)
	 */
	@Override
	public int removeStatuses( long timestamp ) {
		if ( !isConnected() )
			return 0;
		
		// scan the history of all names for statuses before the timestamp
		ScanSpec spec = new ScanSpec().withScanFilters( new ScanFilter( "timestamp" ).lt( timestamp ));
		return removeStatuses( historyTable.scan( spec ).iterator(), "*", timestamp );
	}

	/**
	 * @see com.melrelix.core.job.StatusService#removeStatuses(com.melrelix.core.Name, long)
	 */
	@Override
	public int removeStatuses( Name name, long timestamp ) {
		if ( !isConnected() )
			return 0;
		
		// query the history of the name for statuses before the timestamp
		QuerySpec spec = new QuerySpec().withHashKey( "name", name.toString());
		spec.withRangeKeyCondition( new RangeKeyCondition( "timestamp" ).lt( timestamp ));
		return removeStatuses( historyTable.query( spec ).iterator(), name.toString(), timestamp );
	}
	
	/**
	 * Deletes each history item and its output object (if any). A failure is logged and ends the
	 * removal; the count of the statuses removed until then is returned.
	 */
	private int removeStatuses( Iterator<Item> items, String name, long timestamp ) {
		int removed = 0;
		try {
			while ( items.hasNext() ) {
				Status status = new Status().fromJSON( new JSONObject( items.next().toJSON() ));
				historyTable.deleteItem( "name", status.getName().toString(), "timestamp", status.getTimestamp());
				if ( status.hasOutput() )
					s3Client.deleteObject( outputBucket, getS3Key( status ));
				removed++;
			}
		} catch ( Exception e ) {
			logger.error( "unexpected exception - removeStatuses({}, {})", 
				name,
				Long.valueOf( timestamp ).toString(),
				e );
		}
		return removed;
	}
	
	/**
	 * Output object key is prefix + name + "." + timestamp with no separator added, e.g. prefix
	 * "melrelix/status/output", a name printing as "/hello/world" and timestamp 1479780550254
	 * give "melrelix/status/output/hello/world.1479780550254".
	 */
	private String getS3Key( Status status ) {
		return keyPrefix + status.getName().toString() + "." + status.getTimestamp();
	}
}
