/*
 * Holds one page of documentation search results with its paging metadata: total count, page
 * count, page size, page number, first and last flags and the number of elements on this page.
 * Every field is a nullable boxed value set through a chainable method, a plain setter or the
 * static builder(). The class derives nothing, so the metadata is only as consistent as the caller
 * makes it; for example totalElements 45 with size 20 pairs with totalPages 3, but no code here
 * computes or checks that.
 */
package pro.drarinia.axenapi.web.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class PageDocumentationSearchResult {

  /**
   * Has no default value, so a result built without content returns null from getContent rather
   * than an empty list.
   */
  private List<DocumentationSearchResult> content;

  /**
   * A Long where the other counts are Integer, so the overall total can exceed the int range while
   * page counts and sizes cannot.
   */
  private Long totalElements;

  private Integer totalPages;

  private Integer size;

  /**
   * Stored as given; first and last are separate fields and are not derived from number and
   * totalPages, so a caller must set all three consistently.
   */
  private Integer number;

  private Boolean first;

  private Boolean last;

  /**
   * Counts the items on this page, which can be fewer than size on the final page, e.g. 45 results
   * at size 20 leave 5 on page three; it is not read from content.size().
   */
  private Integer numberOfElements;

  public PageDocumentationSearchResult() {
  }

  public PageDocumentationSearchResult content(List<DocumentationSearchResult> content) {
    this.content = content;
    return this;
  }

  @JsonProperty("content")
  public List<DocumentationSearchResult> getContent() {
    return content;
  }

  public void setContent(List<DocumentationSearchResult> content) {
    this.content = content;
  }

  public PageDocumentationSearchResult totalElements(Long totalElements) {
    this.totalElements = totalElements;
    return this;
  }

  @JsonProperty("totalElements")
  public Long getTotalElements() {
    return totalElements;
  }

  public void setTotalElements(Long totalElements) {
    this.totalElements = totalElements;
  }

  public PageDocumentationSearchResult totalPages(Integer totalPages) {
    this.totalPages = totalPages;
    return this;
  }

  @JsonProperty("totalPages")
  public Integer getTotalPages() {
    return totalPages;
  }

  public void setTotalPages(Integer totalPages) {
    this.totalPages = totalPages;
  }

  public PageDocumentationSearchResult size(Integer size) {
    this.size = size;
    return this;
  }

  @JsonProperty("size")
  public Integer getSize() {
    return size;
  }

  public void setSize(Integer size) {
    this.size = size;
  }

  public PageDocumentationSearchResult number(Integer number) {
    this.number = number;
    return this;
  }

  @JsonProperty("number")
  public Integer getNumber() {
    return number;
  }

  public void setNumber(Integer number) {
    this.number = number;
  }

  public PageDocumentationSearchResult first(Boolean first) {
    this.first = first;
    return this;
  }

  @JsonProperty("first")
  public Boolean getFirst() {
    return first;
  }

  public void setFirst(Boolean first) {
    this.first = first;
  }

  public PageDocumentationSearchResult last(Boolean last) {
    this.last = last;
    return this;
  }

  @JsonProperty("last")
  public Boolean getLast() {
    return last;
  }

  public void setLast(Boolean last) {
    this.last = last;
  }

  public PageDocumentationSearchResult numberOfElements(Integer numberOfElements) {
    this.numberOfElements = numberOfElements;
    return this;
  }

  @JsonProperty("numberOfElements")
  public Integer getNumberOfElements() {
    return numberOfElements;
  }

  public void setNumberOfElements(Integer numberOfElements) {
    this.numberOfElements = numberOfElements;
  }

  public static class Builder {

    /**
     * The Builder fills one instance made when the Builder is created; build() returns that object
     * rather than a copy, so later Builder calls keep changing it.
     */
    private PageDocumentationSearchResult instance = new PageDocumentationSearchResult();

    public Builder content(List<DocumentationSearchResult> content) {
      this.instance.content(content);
      return this;
    }

    public Builder totalElements(Long totalElements) {
      this.instance.totalElements(totalElements);
      return this;
    }

    public Builder totalPages(Integer totalPages) {
      this.instance.totalPages(totalPages);
      return this;
    }

    public Builder size(Integer size) {
      this.instance.size(size);
      return this;
    }

    public Builder number(Integer number) {
      this.instance.number(number);
      return this;
    }

    public Builder first(Boolean first) {
      this.instance.first(first);
      return this;
    }

    public Builder last(Boolean last) {
      this.instance.last(last);
      return this;
    }

    public Builder numberOfElements(Integer numberOfElements) {
      this.instance.numberOfElements(numberOfElements);
      return this;
    }

    public PageDocumentationSearchResult build() {
      return this.instance;
    }
  }

  public static Builder builder() {
    return new Builder();
  }
}
