// Stand-in for the maker's DTO library (ch.schiller.dto.ISchillerDTO): marks a data transfer object.
package ch.schiller.dto;

public interface ISchillerDTO {
}
