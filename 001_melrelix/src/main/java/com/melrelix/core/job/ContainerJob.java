package com.melrelix.core.job;

import com.melrelix.core.ArrayUtils;
import com.melrelix.core.Configs;
import com.melrelix.core.Diff;
import com.melrelix.core.Name;
import com.melrelix.core.Property;
import com.melrelix.core.PropertyDefaults;
import com.melrelix.core.StringUtils;
import com.melrelix.core.config.StringConfig;
import com.melrelix.messaging.proto.ProtoJob;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implementation for the container job type
 */
public class ContainerJob extends CommandJob {
  /** Message type tag */
  private static final int MESSAGE_TYPE = "au.com.tonbo.bliss.core.job.ContainerJob".hashCode();
  /** Property loading order */
  private static final List<Property.Type> propertyTypes = ArrayUtils.asList(Property.Type.ENVIRONMENT,
      Property.Type.RESOURCE, Property.Type.VARIABLE);

  /** JSON attributes */
  public static final String JSON_IMAGE = "image";

  /** Host name of the agent that runs containers, which run locally to it */
  @StringConfig.Annotation(defaultValue = "localhost", regex = ".+")
  public static final String CONFIG_COMMAND_LOCALHOST = "melrelix.command.localhost";

  /** Name of image to use */
  private String imageName = "";

  /**
   * imageName stays "" until fromJSON or fromProto fills it.
   */
  public ContainerJob() {
  }

  /**
   * Constructor - use to create a non-persisted instance from provided job instance
   * 
   * @param job
   */
  public ContainerJob(Job job) {
    super(job);

    // Only another ContainerJob supplies an image. Any other job type leaves it empty, so
    // canEnableReason reports no image until one is set.
    if (job instanceof ContainerJob) {
      this.imageName = ((ContainerJob)job).imageName;
    }
  }

  /**
   * Alternate constructor - use for simple name only
   * 
   * @param name
   */
  public ContainerJob(Name name) {
    this(name, null);
  }

  /**
   * Constructor - use for initial creation of persisted job only
   * 
   * @param name
   * @param propertyDefaults
   */
  public ContainerJob(Name name, PropertyDefaults propertyDefaults) {
    super(name, propertyDefaults);
    if (propertyDefaults != null) {
      imageName = propertyDefaults.getTemplateValue(JSON_IMAGE, "");
    }
  }

  /**
   * Returns the configured local host name as containers run locally
   */
  @Override
  public String getHostName() {
    // Throws ClassCastException if the configured value is not a String.
    return (String) Configs.get("melrelix.command.localhost");
  }

  @Override
  public String canEnableReason() {
    // check image name is set
    if (StringUtils.isNullOrEmpty(imageName)) {
      // The image is checked before the base rules, so a job failing both reports the missing
      // image.
      return "Job has no image";
    }
    // defer remaining checks to base class
    return super.canEnableReason(false);
  }

  @Override
  public Job.Type getType() {
    return Job.Type.CONTAINER;
  }

  @Override
  public List<Property.Type> getPropertyTypes() {
    return propertyTypes;
  }

  /**
   * Gets the image name to invoke
   * 
   * @return
   */
  public String getImageName() {
    return imageName;
  }

  /**
   * Sets the image name to invoke
   * 
   * @param imageName
   * @return self to allow builder style call chaining
   */
  public ContainerJob setImageName(String imageName) {
    // Null becomes "", keeping imageName non-null for the length() calls in toJSON and toProto.
    this.imageName = imageName != null ? imageName : "";
    return this;
  }

  @Override
  public JSONObject diff(Job that, boolean showSecrets) {
    // perform base diff
    JSONObject diffs = super.diff(that, showSecrets);
    // Type-specific fields are compared only against another ContainerJob. For any other type just
    // the base differences come back.
    if (that instanceof ContainerJob) {
      ContainerJob cThat = (ContainerJob)that;
      // perform type specific diff
      JSONArray diff = Diff.diff(this.getUserName(), cThat.getUserName());
      if (diff.length() > 0) {
        diffs.put("username", diff);
      }
      diff = Diff.diff(this.imageName, cThat.imageName);
      if (diff.length() > 0) {
        diffs.put("image", diff);
      }

      // diff command and input
      Command thisCommand = getCommand();
      Command thatCommand = cThat.getCommand();
      diff = Command.diffCommand(thisCommand, thatCommand);
      if (diff.length() > 0) {
        diffs.put("command", diff);
      }
      diff = Command.diffInput(thisCommand, thatCommand);
      if (diff.length() > 0) {
        diffs.put("input", diff);
      }
    }
    return diffs;
  }

  @Override
  @SuppressWarnings("unchecked")
  public JSONObject toJSON(boolean showSecrets) {
    JSONObject json = super.toJSON(showSecrets);
    // extend with image name if present
    if (this.imageName.length() > 0) {
      json.put(JSON_IMAGE, this.imageName);
    }

    // remove empty hostname, input and output
    json.remove("hostname");
    json.remove("input");
    json.remove("output");

    return json;
  }

  @Override
  public ContainerJob fromJSON(JSONObject json) {
    super.fromJSON(json);
    // optString yields "" for a missing key, so imageName stays non-null.
    this.imageName = json.optString(JSON_IMAGE);
    return this;
  }

  @Override
  public int getMessageType() {
    // The id is the String.hashCode of a fixed string, which gives the same value on every JVM.
    // Changing that string changes the id, so sender and receiver must agree.
    return MESSAGE_TYPE;
  }

  @Override
  public ProtoJob.Job.Builder toProto(boolean summary) {
    ProtoJob.Job.Builder baseBuilder = super.toProto(summary);
    ProtoJob.ContainerJob.Builder builder = ProtoJob.ContainerJob.newBuilder();

    // image name
    if (!summary && imageName.length() > 0) {
      // Summary messages leave the image out, so a job read back from one has an empty image name.
      builder.setImageName(imageName);
    }

    // The extension is always set, even when empty, so fromProto always finds it.
    baseBuilder.setContainerExt(builder);
    return baseBuilder;
  }

  @Override
  public ContainerJob fromProto(byte[] data) throws InvalidProtocolBufferException {
    ProtoJob.ContainerJob proto = ProtoJob.Job.parseFrom(data).getContainerExt();
    super.fromProto(data);
    this.imageName = proto.hasImageName() ? proto.getImageName() : "";
    return this;
  }
}
