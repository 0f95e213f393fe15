/*
 * Holds one license status payload as seventeen nullable fields: a String client id, ten Long
 * counters and six Boolean flags, which Gson fills by their @SerializedName keys. When JSON is
 * read through the nested CustomTypeAdapterFactory, the input is first parsed into a tree. That
 * tree is checked by validateJsonElement against the static openapiFields set, and only then is it
 * bound to fields by the next adapter Gson has for the class. Writing runs the other way through
 * the same tree. fromJson and toJson hand off to the shared Gson held by JSON, and equals,
 * hashCode and toString all cover the same seventeen fields in the same order.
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
 * Every field is a wrapper type, so a key that is absent from the JSON or set to null leaves the
 * field null rather than 0 or false. Callers must null-check before unboxing a Long or Boolean
 * from any getter, or they will get a NullPointerException.
 */
public class LicenseStatusResponse {
  /**
   * Each SERIALIZED_NAME_ constant is the exact JSON key for the field below it. The same literal
   * is repeated in the openapiFields static block, so renaming a key means changing both places,
   * or validation will reject the new name as unknown.
   */
  public static final String SERIALIZED_NAME_CLIENT_ID = "clientId";
  @SerializedName(SERIALIZED_NAME_CLIENT_ID)
  @Nullable
  private String clientId;

  /**
   * The Long counters from here on come in used/limit pairs, each followed by a Boolean flag. The
   * class stores all three as delivered; nothing here computes a flag from its pair or checks that
   * used stays within limit.
   */
  public static final String SERIALIZED_NAME_TOTAL_OPERATIONS_USED = "totalOperationsUsed";
  @SerializedName(SERIALIZED_NAME_TOTAL_OPERATIONS_USED)
  @Nullable
  private Long totalOperationsUsed;

  public static final String SERIALIZED_NAME_TOTAL_OPERATIONS_LIMIT = "totalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_TOTAL_OPERATIONS_LIMIT)
  @Nullable
  private Long totalOperationsLimit;

  public static final String SERIALIZED_NAME_UNDER_TOTAL_OPERATIONS_LIMIT = "underTotalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_TOTAL_OPERATIONS_LIMIT)
  @Nullable
  private Boolean underTotalOperationsLimit;

  /**
   * Same used/limit/flag triple as the total operations group, with the same storage: values are
   * kept exactly as received, with no unit conversion or range check.
   */
  public static final String SERIALIZED_NAME_DATA_SIZE_USED = "dataSizeUsed";
  @SerializedName(SERIALIZED_NAME_DATA_SIZE_USED)
  @Nullable
  private Long dataSizeUsed;

  public static final String SERIALIZED_NAME_DATA_SIZE_LIMIT = "dataSizeLimit";
  @SerializedName(SERIALIZED_NAME_DATA_SIZE_LIMIT)
  @Nullable
  private Long dataSizeLimit;

  public static final String SERIALIZED_NAME_UNDER_DATA_SIZE_LIMIT = "underDataSizeLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_DATA_SIZE_LIMIT)
  @Nullable
  private Boolean underDataSizeLimit;

  /**
   * Same used/limit/flag layout again for this counter group; each value is stored as received.
   */
  public static final String SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_USED = "postQuantumOperationsUsed";
  @SerializedName(SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_USED)
  @Nullable
  private Long postQuantumOperationsUsed;

  public static final String SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_LIMIT = "postQuantumOperationsLimit";
  @SerializedName(SERIALIZED_NAME_POST_QUANTUM_OPERATIONS_LIMIT)
  @Nullable
  private Long postQuantumOperationsLimit;

  public static final String SERIALIZED_NAME_UNDER_POST_QUANTUM_OPERATIONS_LIMIT = "underPostQuantumOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_POST_QUANTUM_OPERATIONS_LIMIT)
  @Nullable
  private Boolean underPostQuantumOperationsLimit;

  public static final String SERIALIZED_NAME_CLASSICAL_OPERATIONS_USED = "classicalOperationsUsed";
  @SerializedName(SERIALIZED_NAME_CLASSICAL_OPERATIONS_USED)
  @Nullable
  private Long classicalOperationsUsed;

  public static final String SERIALIZED_NAME_CLASSICAL_OPERATIONS_LIMIT = "classicalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_CLASSICAL_OPERATIONS_LIMIT)
  @Nullable
  private Long classicalOperationsLimit;

  public static final String SERIALIZED_NAME_UNDER_CLASSICAL_OPERATIONS_LIMIT = "underClassicalOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_CLASSICAL_OPERATIONS_LIMIT)
  @Nullable
  private Boolean underClassicalOperationsLimit;

  public static final String SERIALIZED_NAME_STREAMING_OPERATIONS_USED = "streamingOperationsUsed";
  @SerializedName(SERIALIZED_NAME_STREAMING_OPERATIONS_USED)
  @Nullable
  private Long streamingOperationsUsed;

  public static final String SERIALIZED_NAME_STREAMING_OPERATIONS_LIMIT = "streamingOperationsLimit";
  @SerializedName(SERIALIZED_NAME_STREAMING_OPERATIONS_LIMIT)
  @Nullable
  private Long streamingOperationsLimit;

  public static final String SERIALIZED_NAME_UNDER_STREAMING_OPERATIONS_LIMIT = "underStreamingOperationsLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_STREAMING_OPERATIONS_LIMIT)
  @Nullable
  private Boolean underStreamingOperationsLimit;

  /**
   * Single Boolean with no matching counter pair. Like the other flags it is only stored, and it
   * is not derived from the per-group flags.
   */
  public static final String SERIALIZED_NAME_UNDER_OVERALL_LIMIT = "underOverallLimit";
  @SerializedName(SERIALIZED_NAME_UNDER_OVERALL_LIMIT)
  @Nullable
  private Boolean underOverallLimit;

  /**
   * No-arg constructor leaves all seventeen fields null. Gson's reflective binding can use it to
   * create an instance before it assigns the keys that are present.
   */
  public LicenseStatusResponse() {
  }

  /**
   * Each fluent method assigns its field and returns this, so calls can be chained, for example
   * new LicenseStatusResponse().clientId("a").dataSizeUsed(10L). Passing null clears the field.
   */
  public LicenseStatusResponse clientId(@Nullable String clientId) {
    this.clientId = clientId;
    return this;
  }

   /**
   * Get clientId
   * @return clientId
  **/
  @Nullable
  public String getClientId() {
    return clientId;
  }

  /**
   * The plain setter does the same assignment as the fluent form but returns nothing, as
   * bean-style tools expect.
   */
  public void setClientId(@Nullable String clientId) {
    this.clientId = clientId;
  }


  public LicenseStatusResponse totalOperationsUsed(@Nullable Long totalOperationsUsed) {
    this.totalOperationsUsed = totalOperationsUsed;
    return this;
  }

   /**
   * Get totalOperationsUsed
   * @return totalOperationsUsed
  **/
  @Nullable
  public Long getTotalOperationsUsed() {
    return totalOperationsUsed;
  }

  public void setTotalOperationsUsed(@Nullable Long totalOperationsUsed) {
    this.totalOperationsUsed = totalOperationsUsed;
  }


  public LicenseStatusResponse totalOperationsLimit(@Nullable Long totalOperationsLimit) {
    this.totalOperationsLimit = totalOperationsLimit;
    return this;
  }

   /**
   * Get totalOperationsLimit
   * @return totalOperationsLimit
  **/
  @Nullable
  public Long getTotalOperationsLimit() {
    return totalOperationsLimit;
  }

  public void setTotalOperationsLimit(@Nullable Long totalOperationsLimit) {
    this.totalOperationsLimit = totalOperationsLimit;
  }


  public LicenseStatusResponse underTotalOperationsLimit(@Nullable Boolean underTotalOperationsLimit) {
    this.underTotalOperationsLimit = underTotalOperationsLimit;
    return this;
  }

   /**
   * Get underTotalOperationsLimit
   * @return underTotalOperationsLimit
  **/
  @Nullable
  public Boolean getUnderTotalOperationsLimit() {
    return underTotalOperationsLimit;
  }

  public void setUnderTotalOperationsLimit(@Nullable Boolean underTotalOperationsLimit) {
    this.underTotalOperationsLimit = underTotalOperationsLimit;
  }


  public LicenseStatusResponse dataSizeUsed(@Nullable Long dataSizeUsed) {
    this.dataSizeUsed = dataSizeUsed;
    return this;
  }

   /**
   * Get dataSizeUsed
   * @return dataSizeUsed
  **/
  @Nullable
  public Long getDataSizeUsed() {
    return dataSizeUsed;
  }

  public void setDataSizeUsed(@Nullable Long dataSizeUsed) {
    this.dataSizeUsed = dataSizeUsed;
  }


  public LicenseStatusResponse dataSizeLimit(@Nullable Long dataSizeLimit) {
    this.dataSizeLimit = dataSizeLimit;
    return this;
  }

   /**
   * Get dataSizeLimit
   * @return dataSizeLimit
  **/
  @Nullable
  public Long getDataSizeLimit() {
    return dataSizeLimit;
  }

  public void setDataSizeLimit(@Nullable Long dataSizeLimit) {
    this.dataSizeLimit = dataSizeLimit;
  }


  public LicenseStatusResponse underDataSizeLimit(@Nullable Boolean underDataSizeLimit) {
    this.underDataSizeLimit = underDataSizeLimit;
    return this;
  }

   /**
   * Get underDataSizeLimit
   * @return underDataSizeLimit
  **/
  @Nullable
  public Boolean getUnderDataSizeLimit() {
    return underDataSizeLimit;
  }

  public void setUnderDataSizeLimit(@Nullable Boolean underDataSizeLimit) {
    this.underDataSizeLimit = underDataSizeLimit;
  }


  public LicenseStatusResponse postQuantumOperationsUsed(@Nullable Long postQuantumOperationsUsed) {
    this.postQuantumOperationsUsed = postQuantumOperationsUsed;
    return this;
  }

   /**
   * Get postQuantumOperationsUsed
   * @return postQuantumOperationsUsed
  **/
  @Nullable
  public Long getPostQuantumOperationsUsed() {
    return postQuantumOperationsUsed;
  }

  public void setPostQuantumOperationsUsed(@Nullable Long postQuantumOperationsUsed) {
    this.postQuantumOperationsUsed = postQuantumOperationsUsed;
  }


  public LicenseStatusResponse postQuantumOperationsLimit(@Nullable Long postQuantumOperationsLimit) {
    this.postQuantumOperationsLimit = postQuantumOperationsLimit;
    return this;
  }

   /**
   * Get postQuantumOperationsLimit
   * @return postQuantumOperationsLimit
  **/
  @Nullable
  public Long getPostQuantumOperationsLimit() {
    return postQuantumOperationsLimit;
  }

  public void setPostQuantumOperationsLimit(@Nullable Long postQuantumOperationsLimit) {
    this.postQuantumOperationsLimit = postQuantumOperationsLimit;
  }


  public LicenseStatusResponse underPostQuantumOperationsLimit(@Nullable Boolean underPostQuantumOperationsLimit) {
    this.underPostQuantumOperationsLimit = underPostQuantumOperationsLimit;
    return this;
  }

   /**
   * Get underPostQuantumOperationsLimit
   * @return underPostQuantumOperationsLimit
  **/
  @Nullable
  public Boolean getUnderPostQuantumOperationsLimit() {
    return underPostQuantumOperationsLimit;
  }

  public void setUnderPostQuantumOperationsLimit(@Nullable Boolean underPostQuantumOperationsLimit) {
    this.underPostQuantumOperationsLimit = underPostQuantumOperationsLimit;
  }


  public LicenseStatusResponse classicalOperationsUsed(@Nullable Long classicalOperationsUsed) {
    this.classicalOperationsUsed = classicalOperationsUsed;
    return this;
  }

   /**
   * Get classicalOperationsUsed
   * @return classicalOperationsUsed
  **/
  @Nullable
  public Long getClassicalOperationsUsed() {
    return classicalOperationsUsed;
  }

  public void setClassicalOperationsUsed(@Nullable Long classicalOperationsUsed) {
    this.classicalOperationsUsed = classicalOperationsUsed;
  }


  public LicenseStatusResponse classicalOperationsLimit(@Nullable Long classicalOperationsLimit) {
    this.classicalOperationsLimit = classicalOperationsLimit;
    return this;
  }

   /**
   * Get classicalOperationsLimit
   * @return classicalOperationsLimit
  **/
  @Nullable
  public Long getClassicalOperationsLimit() {
    return classicalOperationsLimit;
  }

  public void setClassicalOperationsLimit(@Nullable Long classicalOperationsLimit) {
    this.classicalOperationsLimit = classicalOperationsLimit;
  }


  public LicenseStatusResponse underClassicalOperationsLimit(@Nullable Boolean underClassicalOperationsLimit) {
    this.underClassicalOperationsLimit = underClassicalOperationsLimit;
    return this;
  }

   /**
   * Get underClassicalOperationsLimit
   * @return underClassicalOperationsLimit
  **/
  @Nullable
  public Boolean getUnderClassicalOperationsLimit() {
    return underClassicalOperationsLimit;
  }

  public void setUnderClassicalOperationsLimit(@Nullable Boolean underClassicalOperationsLimit) {
    this.underClassicalOperationsLimit = underClassicalOperationsLimit;
  }


  public LicenseStatusResponse streamingOperationsUsed(@Nullable Long streamingOperationsUsed) {
    this.streamingOperationsUsed = streamingOperationsUsed;
    return this;
  }

   /**
   * Get streamingOperationsUsed
   * @return streamingOperationsUsed
  **/
  @Nullable
  public Long getStreamingOperationsUsed() {
    return streamingOperationsUsed;
  }

  public void setStreamingOperationsUsed(@Nullable Long streamingOperationsUsed) {
    this.streamingOperationsUsed = streamingOperationsUsed;
  }


  public LicenseStatusResponse streamingOperationsLimit(@Nullable Long streamingOperationsLimit) {
    this.streamingOperationsLimit = streamingOperationsLimit;
    return this;
  }

   /**
   * Get streamingOperationsLimit
   * @return streamingOperationsLimit
  **/
  @Nullable
  public Long getStreamingOperationsLimit() {
    return streamingOperationsLimit;
  }

  public void setStreamingOperationsLimit(@Nullable Long streamingOperationsLimit) {
    this.streamingOperationsLimit = streamingOperationsLimit;
  }


  public LicenseStatusResponse underStreamingOperationsLimit(@Nullable Boolean underStreamingOperationsLimit) {
    this.underStreamingOperationsLimit = underStreamingOperationsLimit;
    return this;
  }

   /**
   * Get underStreamingOperationsLimit
   * @return underStreamingOperationsLimit
  **/
  @Nullable
  public Boolean getUnderStreamingOperationsLimit() {
    return underStreamingOperationsLimit;
  }

  public void setUnderStreamingOperationsLimit(@Nullable Boolean underStreamingOperationsLimit) {
    this.underStreamingOperationsLimit = underStreamingOperationsLimit;
  }


  public LicenseStatusResponse underOverallLimit(@Nullable Boolean underOverallLimit) {
    this.underOverallLimit = underOverallLimit;
    return this;
  }

   /**
   * Get underOverallLimit
   * @return underOverallLimit
  **/
  @Nullable
  public Boolean getUnderOverallLimit() {
    return underOverallLimit;
  }

  public void setUnderOverallLimit(@Nullable Boolean underOverallLimit) {
    this.underOverallLimit = underOverallLimit;
  }


  /**
   * Value equality over all seventeen fields. Two fresh instances with every field null are equal,
   * and so are two instances whose fields all hold equal Longs, Booleans and Strings.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Comparing getClass() instead of using instanceof means a subclass instance never equals a
    // plain LicenseStatusResponse, even when every field matches.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LicenseStatusResponse licenseStatusResponse = (LicenseStatusResponse) o;
    // Objects.equals treats two nulls as equal and a null against a value as unequal. A
    // dataSizeUsed of null versus 0L therefore makes the objects differ.
    return Objects.equals(this.clientId, licenseStatusResponse.clientId) &&
        Objects.equals(this.totalOperationsUsed, licenseStatusResponse.totalOperationsUsed) &&
        Objects.equals(this.totalOperationsLimit, licenseStatusResponse.totalOperationsLimit) &&
        Objects.equals(this.underTotalOperationsLimit, licenseStatusResponse.underTotalOperationsLimit) &&
        Objects.equals(this.dataSizeUsed, licenseStatusResponse.dataSizeUsed) &&
        Objects.equals(this.dataSizeLimit, licenseStatusResponse.dataSizeLimit) &&
        Objects.equals(this.underDataSizeLimit, licenseStatusResponse.underDataSizeLimit) &&
        Objects.equals(this.postQuantumOperationsUsed, licenseStatusResponse.postQuantumOperationsUsed) &&
        Objects.equals(this.postQuantumOperationsLimit, licenseStatusResponse.postQuantumOperationsLimit) &&
        Objects.equals(this.underPostQuantumOperationsLimit, licenseStatusResponse.underPostQuantumOperationsLimit) &&
        Objects.equals(this.classicalOperationsUsed, licenseStatusResponse.classicalOperationsUsed) &&
        Objects.equals(this.classicalOperationsLimit, licenseStatusResponse.classicalOperationsLimit) &&
        Objects.equals(this.underClassicalOperationsLimit, licenseStatusResponse.underClassicalOperationsLimit) &&
        Objects.equals(this.streamingOperationsUsed, licenseStatusResponse.streamingOperationsUsed) &&
        Objects.equals(this.streamingOperationsLimit, licenseStatusResponse.streamingOperationsLimit) &&
        Objects.equals(this.underStreamingOperationsLimit, licenseStatusResponse.underStreamingOperationsLimit) &&
        Objects.equals(this.underOverallLimit, licenseStatusResponse.underOverallLimit);
  }

  @Override
  public int hashCode() {
    // Hashes the same seventeen fields that equals compares, so equal objects always get equal
    // hash codes. Any field added to equals has to be added here too, or hash-based collections
    // will misplace instances.
    return Objects.hash(clientId, totalOperationsUsed, totalOperationsLimit, underTotalOperationsLimit, dataSizeUsed, dataSizeLimit, underDataSizeLimit, postQuantumOperationsUsed, postQuantumOperationsLimit, underPostQuantumOperationsLimit, classicalOperationsUsed, classicalOperationsLimit, underClassicalOperationsLimit, streamingOperationsUsed, streamingOperationsLimit, underStreamingOperationsLimit, underOverallLimit);
  }

  @Override
  public String toString() {
    // Builds a multi-line, human-readable dump with one line per field, in declaration order. It
    // is meant for logs and debugging and is not JSON; use toJson for the wire form.
    StringBuilder sb = new StringBuilder();
    sb.append("class LicenseStatusResponse {\n");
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
    // Null fields print as the literal text null, so a missing value and the string "null" look
    // the same in the output.
    if (o == null) {
      return "null";
    }
    // Indents any embedded line breaks so they line up under the field. For example, "a\nb"
    // becomes "a\n    b", which keeps the multi-line block readable. The Long and Boolean fields
    // never contain newlines, so in practice only clientId can be affected.
    return o.toString().replace("\n", "\n    ");
  }


  /**
   * Every JSON key this model accepts. validateJsonElement uses it to reject any key outside this
   * set, so a key added here without a matching field would pass validation but then be silently
   * dropped when the tree is bound.
   */
  public static HashSet<String> openapiFields;
  /**
   * Keys that must be present. The static block leaves this set empty, so the required-field check
   * in validateJsonElement never throws.
   */
  public static HashSet<String> openapiRequiredFields;

  static {
    // a set of all properties/fields (JSON key names)
    openapiFields = new HashSet<String>();
    // Seventeen entries, one per field, matching the SERIALIZED_NAME_ constants literally; HashSet
    // ignores any repeated add.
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
  * @throws IllegalArgumentException if the JSON Element is invalid with respect to LicenseStatusResponse
  */
  public static void validateJsonElement(JsonElement jsonElement) throws IOException {
      // The guard below only throws when required fields exist. Since openapiRequiredFields is
      // empty, a null element falls through to the object access that follows.
      if (jsonElement == null) {
        if (!LicenseStatusResponse.openapiRequiredFields.isEmpty()) { // has required fields but JSON element is null
          throw new IllegalArgumentException(String.format("The required field(s) %s in LicenseStatusResponse is not found in the empty JSON string", LicenseStatusResponse.openapiRequiredFields.toString()));
        }
      }

      // getAsJsonObject throws IllegalStateException when the element is an array or primitive, so
      // input such as [1,2] or "x" is rejected here, before any key checks run.
      Set<Map.Entry<String, JsonElement>> entries = jsonElement.getAsJsonObject().entrySet();
      // check to see if the JSON string contains additional fields
      for (Map.Entry<String, JsonElement> entry : entries) {
        // Unknown keys are fatal rather than ignored. For example, {"clientId":"x","extra":1}
        // throws an IllegalArgumentException that names `extra` and includes the whole JSON text.
        if (!LicenseStatusResponse.openapiFields.contains(entry.getKey())) {
          throw new IllegalArgumentException(String.format("The field `%s` in the JSON string is not defined in the `LicenseStatusResponse` properties. JSON: %s", entry.getKey(), jsonElement.toString()));
        }
      }
        // Fetches the same object view again for the per-field type checks that follow.
        JsonObject jsonObj = jsonElement.getAsJsonObject();
      // Only clientId gets a shape check here: an absent key or an explicit JSON null passes, and
      // so does any primitive, including 5 or true. Only an object or array value, such as
      // {"clientId":{"a":1}}, throws. The Long and Boolean fields are not type-checked at this
      // point, so a bad value for them surfaces later as an error from the delegate adapter during
      // binding.
      if ((jsonObj.get("clientId") != null && !jsonObj.get("clientId").isJsonNull()) && !jsonObj.get("clientId").isJsonPrimitive()) {
        throw new IllegalArgumentException(String.format("Expected the field `clientId` to be a primitive type in the JSON string but got `%s`", jsonObj.get("clientId").toString()));
      }
  }

  /**
   * Gson factory that places validation in front of normal binding for this class. It only takes
   * effect on a Gson instance where it is registered; fromJson and toJson rely on whatever
   * adapters the shared instance holds.
   */
  public static class CustomTypeAdapterFactory implements TypeAdapterFactory {
    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
       // Returning null tells Gson this factory does not handle the type, so Gson moves on to its
       // other factories. isAssignableFrom also lets subtypes through, but the adapter below
       // always binds to LicenseStatusResponse itself.
       if (!LicenseStatusResponse.class.isAssignableFrom(type.getRawType())) {
         return null; // this class only serializes 'LicenseStatusResponse' and its subtypes
       }
       // Adapter that reads and writes raw JsonElement trees. It lets the JSON be inspected as a
       // whole before any field binding happens.
       final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);
       // getDelegateAdapter returns the next adapter in Gson's chain after this factory. Without
       // it, asking gson.getAdapter for this class would return this same factory's adapter and
       // recurse forever.
       final TypeAdapter<LicenseStatusResponse> thisAdapter
                        = gson.getDelegateAdapter(this, TypeToken.get(LicenseStatusResponse.class));

       // The cast to TypeAdapter<T> is unchecked but holds, because T was confirmed assignable to
       // this class above. nullSafe() handles JSON null on both read and write before the inner
       // methods run, so read never validates a JsonNull and write never gets a null value.
       return (TypeAdapter<T>) new TypeAdapter<LicenseStatusResponse>() {
           @Override
           public void write(JsonWriter out, LicenseStatusResponse value) throws IOException {
             // Serializes through the delegate to a tree and then streams it out. Writing
             // therefore does no validation; it emits whatever the fields hold, leaving null
             // fields to Gson's own null handling.
             JsonObject obj = thisAdapter.toJsonTree(value).getAsJsonObject();
             elementAdapter.write(out, obj);
           }

           @Override
           public LicenseStatusResponse read(JsonReader in) throws IOException {
             // Reads the entire value into memory as a tree first, so the full set of keys is
             // available before binding starts.
             JsonElement jsonElement = elementAdapter.read(in);
             // Validation must come before fromJsonTree. Once the tree is bound, unknown keys have
             // already been discarded and could no longer be detected.
             validateJsonElement(jsonElement);
             // Binds the already validated tree through the delegate. A type mismatch, such as a
             // string where a Long is expected, fails here rather than in validateJsonElement.
             return thisAdapter.fromJsonTree(jsonElement);
           }

       }.nullSafe();
    }
  }

 /**
  * Create an instance of LicenseStatusResponse given an JSON string
  *
  * @param jsonString JSON string
  * @return An instance of LicenseStatusResponse
  * @throws IllegalArgumentException if the JSON string is invalid with respect to LicenseStatusResponse
  */
  public static LicenseStatusResponse fromJson(String jsonString) throws IOException {
    // Parses with the shared Gson from JSON; the result is null when the input is empty or the
    // literal null. Whether the unknown-key check runs depends on that Gson carrying
    // CustomTypeAdapterFactory.
    return JSON.getGson().fromJson(jsonString, LicenseStatusResponse.class);
  }

 /**
  * Convert an instance of LicenseStatusResponse to an JSON string
  *
  * @return JSON string
  */
  public String toJson() {
    // Serializes this instance with the same shared Gson, so the output uses the @SerializedName
    // keys.
    return JSON.getGson().toJson(this);
  }
}
