/*
 * Holds one license usage snapshot in seventeen nullable fields, each mapped to a JSON key through
 * @SerializedName. The fields are a client id, used, limit and under-limit values for total
 * operations, data size, post-quantum, classical and streaming operations, and an overall
 * under-limit flag. Each field has a getter, a plain setter and a fluent setter that returns this.
 * When CustomTypeAdapterFactory is registered with Gson, reading parses the input to a tree,
 * checks it with validateJsonElement against openapiFields, and only then binds it through Gson's
 * next adapter. fromJson and toJson both delegate to the Gson returned by JSON.getGson().
 */
package co.alvovio.secure.client.model;

import co.alvovio.secure.client.invoker.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * LicenseInfoResponseStatus
 */
public class LicenseInfoResponseStatus {
  /**
   * Each SERIALIZED_NAME constant is the JSON key of the field below it, and the same literal is
   * added to openapiFields in the static block. If one is renamed without the other,
   * validateJsonElement rejects JSON that uses the new key.
   */
  public static final String SERIALIZED_NAME_CLIENT_ID = "clientId";
  @SerializedName(SERIALIZED_NAME_CLIENT_ID)
  private @Nullable String clientId;

  /**
   * Counts are boxed Long, so a key missing from the JSON stays null, which is distinct from a
   * reported value of 0.
   */
  public static final String SERIALIZED_NAME_TOTAL_OPERATIONS_USED = "totalOperationsUsed";
  @SerializedName(SERIALIZED_NAME_TOTAL_OPERATIONS_USED)
  private @Nullable Long totalOperationsUsed;

  public static final String SERIALIZED_NAME_TOTAL_OPERATIONS_LIMIT = "totalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_TOTAL_OPERATIONS_LIMIT)
  private @Nullable Long totalOperationsLimit;

  /**
   * Under-limit flags are stored exactly as read or set. Nothing in this class compares a used
   * value with its limit, so a flag can disagree with its counts.
   */
  public static final String SERIALIZED_NAME_UNDER_TOTAL_OPERATIONS_LIMIT = "underTotalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_TOTAL_OPERATIONS_LIMIT)
  private @Nullable Boolean underTotalOperationsLimit;

  /**
   * Data size values are carried as given, with no unit conversion or range check, so zero or
   * negative numbers pass through unchanged.
   */
  public static final String SERIALIZED_NAME_DATA_SIZE_USED = "dataSizeUsed";
  @SerializedName(SERIALIZED_NAME_DATA_SIZE_USED)
  private @Nullable Long dataSizeUsed;

  public static final String SERIALIZED_NAME_DATA_SIZE_LIMIT = "dataSizeLimit";
  @SerializedName(SERIALIZED_NAME_DATA_SIZE_LIMIT)
  private @Nullable Long dataSizeLimit;

  public static final String SERIALIZED_NAME_UNDER_DATA_SIZE_LIMIT = "underDataSizeLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_DATA_SIZE_LIMIT)
  private @Nullable Boolean underDataSizeLimit;

  /**
   * The post-quantum, classical and streaming groups repeat the used, limit and under-limit
   * pattern, and each of their keys is read independently of the others.
   */
  public static final String SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_USED = "postQuantumOperationsUsed";
  @SerializedName(SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_USED)
  private @Nullable Long postQuantumOperationsUsed;

  public static final String SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_LIMIT = "postQuantumOperationsLimit";
  @SerializedName(SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_LIMIT)
  private @Nullable Long postQuantumOperationsLimit;

  public static final String SERIALIZED_NAME_UNDER_POST_QUANTUM_OPERATIONS_LIMIT = "underPostQuantumOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_POST_QUANTUM_OPERATIONS_LIMIT)
  private @Nullable Boolean underPostQuantumOperationsLimit;

  public static final String SERIALIZED_NAME_CLASSICAL_OPERATIONS_USED = "classicalOperationsUsed";
  @SerializedName(SERIALIZED_NAME_CLASSICAL_OPERATIONS_USED)
  private @Nullable Long classicalOperationsUsed;

  public static final String SERIALIZED_NAME_CLASSICAL_OPERATIONS_LIMIT = "classicalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_CLASSICAL_OPERATIONS_LIMIT)
  private @Nullable Long classicalOperationsLimit;

  public static final String SERIALIZED_NAME_UNDER_CLASSICAL_OPERATIONS_LIMIT = "underClassicalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_CLASSICAL_OPERATIONS_LIMIT)
  private @Nullable Boolean underClassicalOperationsLimit;

  public static final String SERIALIZED_NAME_STREAMING_OPERATIONS_USED = "streamingOperationsUsed";
  @SerializedName(SERIALIZED_NAME_STREAMING_OPERATIONS_USED)
  private @Nullable Long streamingOperationsUsed;

  public static final String SERIALIZED_NAME_STREAMING_OPERATIONS_LIMIT = "streamingOperationsLimit";
  @SerializedName(SERIALIZED_NAME_STREAMING_OPERATIONS_LIMIT)
  private @Nullable Long streamingOperationsLimit;

  public static final String SERIALIZED_NAME_UNDER_STREAMING_OPERATIONS_LIMIT = "underStreamingOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_STREAMING_OPERATIONS_LIMIT)
  private @Nullable Boolean underStreamingOperationsLimit;

  /**
   * underOverallLimit has no used or limit pair of its own. It is not derived from the
   * per-category flags and holds only what was read or set.
   */
  public static final String SERIALIZED_NAME_UNDER_OVERALL_LIMIT = "underOverallLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_OVERALL_LIMIT)
  private @Nullable Boolean underOverallLimit;

  /**
   * Every field starts null. Gson's reflective binding writes the fields directly rather than
   * calling the setters, so logic added to a setter would not run during deserialisation.
   */
  public LicenseInfoResponseStatus() { 
  }

   /**
   * clientId
   * @return clientId
  **/
  public @Nullable String getClientId() {
    // Returns null when the key was absent or JSON null; no default is substituted.
    return clientId;
  }

  /**
   * Fluent form of setClientId that returns this so calls can be chained, e.g. new
   * LicenseInfoResponseStatus().clientId("c1").totalOperationsUsed(10L).totalOperationsLimit(100L).
   */
  public LicenseInfoResponseStatus clientId(@Nullable String clientId) {
    this.clientId = clientId;
    return this;
  }

  /**
   * Same effect as the fluent clientId(...) but returns nothing. Both accept null, which clears
   * the field.
   */
  public void setClientId(@Nullable String clientId) {
    this.clientId = clientId;
  }

   /**
   * totalOperationsUsed
   * @return totalOperationsUsed
  **/
  public @Nullable Long getTotalOperationsUsed() {
    // Unboxing this into a primitive long throws NullPointerException when the count was not
    // supplied, so check for null first.
    return totalOperationsUsed;
  }

  public LicenseInfoResponseStatus totalOperationsUsed(@Nullable Long totalOperationsUsed) {
    this.totalOperationsUsed = totalOperationsUsed;
    return this;
  }

  public void setTotalOperationsUsed(@Nullable Long totalOperationsUsed) {
    this.totalOperationsUsed = totalOperationsUsed;
  }

   /**
   * totalOperationsLimit
   * @return totalOperationsLimit
  **/
  public @Nullable Long getTotalOperationsLimit() {
    return totalOperationsLimit;
  }

  /**
   * The limit is not checked against the used value; a limit of 5 with 10 used is stored as given.
   */
  public LicenseInfoResponseStatus totalOperationsLimit(@Nullable Long totalOperationsLimit) {
    this.totalOperationsLimit = totalOperationsLimit;
    return this;
  }

  public void setTotalOperationsLimit(@Nullable Long totalOperationsLimit) {
    this.totalOperationsLimit = totalOperationsLimit;
  }

   /**
   * underTotalOperationsLimit
   * @return underTotalOperationsLimit
  **/
  public @Nullable Boolean getUnderTotalOperationsLimit() {
    return underTotalOperationsLimit;
  }

  public LicenseInfoResponseStatus underTotalOperationsLimit(@Nullable Boolean underTotalOperationsLimit) {
    this.underTotalOperationsLimit = underTotalOperationsLimit;
    return this;
  }

  public void setUnderTotalOperationsLimit(@Nullable Boolean underTotalOperationsLimit) {
    this.underTotalOperationsLimit = underTotalOperationsLimit;
  }

   /**
   * dataSizeUsed
   * @return dataSizeUsed
  **/
  public @Nullable Long getDataSizeUsed() {
    return dataSizeUsed;
  }

  public LicenseInfoResponseStatus dataSizeUsed(@Nullable Long dataSizeUsed) {
    this.dataSizeUsed = dataSizeUsed;
    return this;
  }

  public void setDataSizeUsed(@Nullable Long dataSizeUsed) {
    this.dataSizeUsed = dataSizeUsed;
  }

   /**
   * dataSizeLimit
   * @return dataSizeLimit
  **/
  public @Nullable Long getDataSizeLimit() {
    return dataSizeLimit;
  }

  public LicenseInfoResponseStatus dataSizeLimit(@Nullable Long dataSizeLimit) {
    this.dataSizeLimit = dataSizeLimit;
    return this;
  }

  public void setDataSizeLimit(@Nullable Long dataSizeLimit) {
    this.dataSizeLimit = dataSizeLimit;
  }

   /**
   * underDataSizeLimit
   * @return underDataSizeLimit
  **/
  public @Nullable Boolean getUnderDataSizeLimit() {
    // A null flag means the value was not reported; reading it as true or false is left to the
    // caller.
    return underDataSizeLimit;
  }

  public LicenseInfoResponseStatus underDataSizeLimit(@Nullable Boolean underDataSizeLimit) {
    this.underDataSizeLimit = underDataSizeLimit;
    return this;
  }

  public void setUnderDataSizeLimit(@Nullable Boolean underDataSizeLimit) {
    this.underDataSizeLimit = underDataSizeLimit;
  }

   /**
   * postQuantumOperationsUsed
   * @return postQuantumOperationsUsed
  **/
  public @Nullable Long getPostQuantumOperationsUsed() {
    return postQuantumOperationsUsed;
  }

  public LicenseInfoResponseStatus postQuantumOperationsUsed(@Nullable Long postQuantumOperationsUsed) {
    this.postQuantumOperationsUsed = postQuantumOperationsUsed;
    return this;
  }

  public void setPostQuantumOperationsUsed(@Nullable Long postQuantumOperationsUsed) {
    this.postQuantumOperationsUsed = postQuantumOperationsUsed;
  }

   /**
   * postQuantumOperationsLimit
   * @return postQuantumOperationsLimit
  **/
  public @Nullable Long getPostQuantumOperationsLimit() {
    return postQuantumOperationsLimit;
  }

  public LicenseInfoResponseStatus postQuantumOperationsLimit(@Nullable Long postQuantumOperationsLimit) {
    this.postQuantumOperationsLimit = postQuantumOperationsLimit;
    return this;
  }

  public void setPostQuantumOperationsLimit(@Nullable Long postQuantumOperationsLimit) {
    this.postQuantumOperationsLimit = postQuantumOperationsLimit;
  }

   /**
   * underPostQuantumOperationsLimit
   * @return underPostQuantumOperationsLimit
  **/
  public @Nullable Boolean getUnderPostQuantumOperationsLimit() {
    return underPostQuantumOperationsLimit;
  }

  public LicenseInfoResponseStatus underPostQuantumOperationsLimit(@Nullable Boolean underPostQuantumOperationsLimit) {
    this.underPostQuantumOperationsLimit = underPostQuantumOperationsLimit;
    return this;
  }

  public void setUnderPostQuantumOperationsLimit(@Nullable Boolean underPostQuantumOperationsLimit) {
    this.underPostQuantumOperationsLimit = underPostQuantumOperationsLimit;
  }

   /**
   * classicalOperationsUsed
   * @return classicalOperationsUsed
  **/
  public @Nullable Long getClassicalOperationsUsed() {
    return classicalOperationsUsed;
  }

  public LicenseInfoResponseStatus classicalOperationsUsed(@Nullable Long classicalOperationsUsed) {
    this.classicalOperationsUsed = classicalOperationsUsed;
    return this;
  }

  public void setClassicalOperationsUsed(@Nullable Long classicalOperationsUsed) {
    this.classicalOperationsUsed = classicalOperationsUsed;
  }

   /**
   * classicalOperationsLimit
   * @return classicalOperationsLimit
  **/
  public @Nullable Long getClassicalOperationsLimit() {
    return classicalOperationsLimit;
  }

  public LicenseInfoResponseStatus classicalOperationsLimit(@Nullable Long classicalOperationsLimit) {
    this.classicalOperationsLimit = classicalOperationsLimit;
    return this;
  }

  public void setClassicalOperationsLimit(@Nullable Long classicalOperationsLimit) {
    this.classicalOperationsLimit = classicalOperationsLimit;
  }

   /**
   * underClassicalOperationsLimit
   * @return underClassicalOperationsLimit
  **/
  public @Nullable Boolean getUnderClassicalOperationsLimit() {
    return underClassicalOperationsLimit;
  }

  public LicenseInfoResponseStatus underClassicalOperationsLimit(@Nullable Boolean underClassicalOperationsLimit) {
    this.underClassicalOperationsLimit = underClassicalOperationsLimit;
    return this;
  }

  public void setUnderClassicalOperationsLimit(@Nullable Boolean underClassicalOperationsLimit) {
    this.underClassicalOperationsLimit = underClassicalOperationsLimit;
  }

   /**
   * streamingOperationsUsed
   * @return streamingOperationsUsed
  **/
  public @Nullable Long getStreamingOperationsUsed() {
    return streamingOperationsUsed;
  }

  public LicenseInfoResponseStatus streamingOperationsUsed(@Nullable Long streamingOperationsUsed) {
    this.streamingOperationsUsed = streamingOperationsUsed;
    return this;
  }

  public void setStreamingOperationsUsed(@Nullable Long streamingOperationsUsed) {
    this.streamingOperationsUsed = streamingOperationsUsed;
  }

   /**
   * streamingOperationsLimit
   * @return streamingOperationsLimit
  **/
  public @Nullable Long getStreamingOperationsLimit() {
    return streamingOperationsLimit;
  }

  public LicenseInfoResponseStatus streamingOperationsLimit(@Nullable Long streamingOperationsLimit) {
    this.streamingOperationsLimit = streamingOperationsLimit;
    return this;
  }

  public void setStreamingOperationsLimit(@Nullable Long streamingOperationsLimit) {
    this.streamingOperationsLimit = streamingOperationsLimit;
  }

   /**
   * underStreamingOperationsLimit
   * @return underStreamingOperationsLimit
  **/
  public @Nullable Boolean getUnderStreamingOperationsLimit() {
    return underStreamingOperationsLimit;
  }

  public LicenseInfoResponseStatus underStreamingOperationsLimit(@Nullable Boolean underStreamingOperationsLimit) {
    this.underStreamingOperationsLimit = underStreamingOperationsLimit;
    return this;
  }

  public void setUnderStreamingOperationsLimit(@Nullable Boolean underStreamingOperationsLimit) {
    this.underStreamingOperationsLimit = underStreamingOperationsLimit;
  }

   /**
   * underOverallLimit
   * @return underOverallLimit
  **/
  public @Nullable Boolean getUnderOverallLimit() {
    // Returns the stored overall flag unchanged; it is never recomputed from the category flags.
    return underOverallLimit;
  }

  public LicenseInfoResponseStatus underOverallLimit(@Nullable Boolean underOverallLimit) {
    this.underOverallLimit = underOverallLimit;
    return this;
  }

  public void setUnderOverallLimit(@Nullable Boolean underOverallLimit) {
    this.underOverallLimit = underOverallLimit;
  }


  /**
   * Two instances are equal when all seventeen fields match by Objects.equals, which treats two
   * nulls as equal. As a result, two freshly constructed instances compare equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() rather than using instanceof means a subclass instance is never equal
    // to a plain LicenseInfoResponseStatus, even with identical field values.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseInfoResponseStatus licenseInfoResponseStatus = (LicenseInfoResponseStatus) o;
    return Objects.equals(this.clientId, licenseInfoResponseStatus.clientId) &&
        Objects.equals(this.totalOperationsUsed, licenseInfoResponseStatus.totalOperationsUsed) &&
        Objects.equals(this.totalOperationsLimit, licenseInfoResponseStatus.totalOperationsLimit) &&
        Objects.equals(this.underTotalOperationsLimit, licenseInfoResponseStatus.underTotalOperationsLimit) &&
        Objects.equals(this.dataSizeUsed, licenseInfoResponseStatus.dataSizeUsed) &&
        Objects.equals(this.dataSizeLimit, licenseInfoResponseStatus.dataSizeLimit) &&
        Objects.equals(this.underDataSizeLimit, licenseInfoResponseStatus.underDataSizeLimit) &&
        Objects.equals(this.postQuantumOperationsUsed, licenseInfoResponseStatus.postQuantumOperationsUsed) &&
        Objects.equals(this.postQuantumOperationsLimit, licenseInfoResponseStatus.postQuantumOperationsLimit) &&
        Objects.equals(this.underPostQuantumOperationsLimit, licenseInfoResponseStatus.underPostQuantumOperationsLimit) &&
        Objects.equals(this.classicalOperationsUsed, licenseInfoResponseStatus.classicalOperationsUsed) &&
        Objects.equals(this.classicalOperationsLimit, licenseInfoResponseStatus.classicalOperationsLimit) &&
        Objects.equals(this.underClassicalOperationsLimit, licenseInfoResponseStatus.underClassicalOperationsLimit) &&
        Objects.equals(this.streamingOperationsUsed, licenseInfoResponseStatus.streamingOperationsUsed) &&
        Objects.equals(this.streamingOperationsLimit, licenseInfoResponseStatus.streamingOperationsLimit) &&
        Objects.equals(this.underStreamingOperationsLimit, licenseInfoResponseStatus.underStreamingOperationsLimit) &&
        Objects.equals(this.underOverallLimit, licenseInfoResponseStatus.underOverallLimit);
  }

  @Override
  public int hashCode() {
    // Hashes the same seventeen fields that equals compares, so equal objects get equal hash
    // codes. Changing any field after using an instance as a HashMap key or HashSet element
    // changes its hash and makes it unreachable there.
    return Objects.hash(clientId, totalOperationsUsed, totalOperationsLimit, underTotalOperationsLimit, dataSizeUsed, dataSizeLimit, underDataSizeLimit, postQuantumOperationsUsed, postQuantumOperationsLimit, underPostQuantumOperationsLimit, classicalOperationsUsed, classicalOperationsLimit, underClassicalOperationsLimit, streamingOperationsUsed, streamingOperationsLimit, underStreamingOperationsLimit, underOverallLimit);
  }

  @Override
  public String toString() {
    // Builds a multi-line dump with one field per line in declaration order. This text is not
    // JSON; toJson gives the parseable form.
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseInfoResponseStatus {\n");
    // A set field prints as, e.g., "    totalOperationsUsed: 5", while an unset one prints as "
    // clientId: null".
    sb.append("    clientId: ").append(toIndentedString(clientId)).append("\n");
    sb.append("    totalOperationsUsed: ").append(toIndentedString(totalOperationsUsed)).append("\n");
    sb.append("    totalOperationsLimit: ").append(toIndentedString(totalOperationsLimit)).append("\n");
    sb.append("    underTotalOperationsLimit: ").append(toIndentedString(underTotalOperationsLimit)).append("\n");
    sb.append("    dataSizeUsed: ").append(toIndentedString(dataSizeUsed)).append("\n");
    sb.append("    dataSizeLimit: ").append(toIndentedString(dataSizeLimit)).append("\n");
    sb.append("    underDataSizeLimit: ").append(toIndentedString(underDataSizeLimit)).append("\n");
    sb.append("    postQuantumOperationsUsed: ").append(toIndentedString(postQuantumOperationsUsed)).append("\n");
    sb.append("    postQuantumOperationsLimit: ").append(toIndentedString(postQuantumOperationsLimit)).append("\n");
    sb.append("    underPostQuantumOperationsLimit: ").append(toIndentedString(underPostQuantumOperationsLimit)).append("\n");
    sb.append("    classicalOperationsUsed: ").append(toIndentedString(classicalOperationsUsed)).append("\n");
    sb.append("    classicalOperationsLimit: ").append(toIndentedString(classicalOperationsLimit)).append("\n");
    sb.append("    underClassicalOperationsLimit: ").append(toIndentedString(underClassicalOperationsLimit)).append("\n");
    sb.append("    streamingOperationsUsed: ").append(toIndentedString(streamingOperationsUsed)).append("\n");
    sb.append("    streamingOperationsLimit: ").append(toIndentedString(streamingOperationsLimit)).append("\n");
    sb.append("    underStreamingOperationsLimit: ").append(toIndentedString(underStreamingOperationsLimit)).append("\n");
    sb.append("    underOverallLimit: ").append(toIndentedString(underOverallLimit)).append("\n");
    sb.append("}");
    return sb.toString();
  }

  /**
   * Convert the given object to string with each line indented by 4 spaces
   * (except the first line).
   */
  private String toIndentedString(Object o) {
    // Null is rendered as the text null instead of throwing, so toString works on a partly filled
    // instance.
    if (o == null) {
      return "null";
    }
    // Indents continuation lines so a multi-line value stays under its key: a clientId of "a\nb"
    // becomes "a\n    b". The Long and Boolean fields never contain newlines.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * All JSON keys this model accepts; validateJsonElement rejects any key outside this set. The
   * set is public and mutable, so adding to it at runtime widens what validation allows.
   */
  public static HashSet<String> openapiFields;
  /**
   * Keys that must be present. The static block leaves it empty, so no key is mandatory.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // These literals repeat the SERIALIZED_NAME constants and must stay in step with them, one
    // entry per field.
    openapiFields.add("clientId");
    openapiFields.add("totalOperationsUsed");
    openapiFields.add("totalOperationsLimit");
    openapiFields.add("underTotalOperationsLimit");
    openapiFields.add("dataSizeUsed");
    openapiFields.add("dataSizeLimit");
    openapiFields.add("underDataSizeLimit");
    openapiFields.add("postQuantumOperationsUsed");
    openapiFields.add("postQuantumOperationsLimit");
    openapiFields.add("underPostQuantumOperationsLimit");
    openapiFields.add("classicalOperationsUsed");
    openapiFields.add("classicalOperationsLimit");
    openapiFields.add("underClassicalOperationsLimit");
    openapiFields.add("streamingOperationsUsed");
    openapiFields.add("streamingOperationsLimit");
    openapiFields.add("underStreamingOperationsLimit");
    openapiFields.add("underOverallLimit");

    // a set of required properties/fields (JSON key names)
    openapiRequiredFields = new HashSet<String>();
  }

 /**
  * Validates the JSON Element and throws an exception if issues found
  *
  * @param jsonElement JSON Element
  * @throws IOException if the JSON Element is invalid with respect to LicenseInfoResponseStatus
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // This branch throws only when openapiRequiredFields has entries; with the empty set it
      // raises nothing.
      if (jsonElement == null) {
        if (!LicenseInfoResponseStatus.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in LicenseInfoResponseStatus is not found in the empty JSON string", LicenseInfoResponseStatus.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is not a JSON object, so
      // input such as [1] or 5 fails here before any key is checked.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are rejected rather than ignored: {"clientId":"c1","extra":1} throws
        // IllegalArgumentException naming extra, and the message includes the whole JSON text.
        // These errors are unchecked, not the IOException in the signature.
        if (!LicenseInfoResponseStatus.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `LicenseInfoResponseStatus` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Only clientId is type-checked here. It may be absent, JSON null or any primitive, so
      // {"clientId":42} passes, while {"clientId":{}} or {"clientId":["a"]} throws. The numeric
      // and boolean fields are left to the delegate adapter during binding.
      if ((jsonObj.get("clientId") != null && !jsonObj.get("clientId").isJsonNull()) && !jsonObj.get("clientId").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `clientId` to be a primitive type in the JSON string but got `%s`", jsonObj.get("clientId").toString()));
      }
  }

  /**
   * Wraps Gson's default binding for this class with validation on read. It takes effect only once
   * registered with a GsonBuilder.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the requested type, so Gson tries
       // the next factory.
       if (!LicenseInfoResponseStatus.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'LicenseInfoResponseStatus' and its subtypes
       }
       // Converts between the JSON stream and JsonElement trees, used on both the read and write
       // paths below.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter skips this factory and returns the next adapter for the class,
       // normally reflective field binding. Calling gson.getAdapter here instead would return to
       // this factory and recurse.
       final TypeAdapter<LicenseInfoResponseStatus> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(LicenseInfoResponseStatus.class));

       // nullSafe() handles nulls itself. Reading JSON null yields null without calling read, so
       // validateJsonElement never sees it, and writing a null value emits null.
       return (TypeAdapter<T>) new TypeAdapter<LicenseInfoResponseStatus>() {
           @Override
           public void write(JsonWriter out, LicenseInfoResponseStatus value) throws IOException {
             // Serialises through a tree built by the delegate; nothing is validated on write, so
             // whatever the fields hold is written.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public LicenseInfoResponseStatus read(JsonReader in) throws IOException {
             // The whole value is parsed into memory first so it can be checked before any field
             // is bound.
             JsonElement jsonElement = elementAdapter.read(in);
             // Must run before fromJsonTree: invalid input throws here, and no partly built object
             // is returned.
             validateJsonElement(jsonElement);
             // Binds the validated tree through the delegate, which applies the @SerializedName
             // keys to the fields.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

  /**
   * Create an instance of LicenseInfoResponseStatus given an JSON string
   *
   * @param jsonString JSON string
   * @return An instance of LicenseInfoResponseStatus
   * @throws IOException if the JSON string is invalid with respect to LicenseInfoResponseStatus
   */
  public static LicenseInfoResponseStatus fromJson(String jsonString) throws IOException {
    // Deserialises with the shared Gson, and validation runs only if that Gson has
    // CustomTypeAdapterFactory registered. Text that is not valid JSON makes Gson throw its own
    // unchecked exception.
    return JSON.getGson().fromJson(jsonString, LicenseInfoResponseStatus.class);
  }

  /**
   * Convert an instance of LicenseInfoResponseStatus to an JSON string
   *
   * @return JSON string
   */
  public String toJson() {
    // Serialises this instance with the same shared Gson as fromJson, so the two stay symmetric
    // under its configuration.
    return JSON.getGson().toJson(this);
  }

}
